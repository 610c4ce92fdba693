package im.common;

import javax.annotation.Nullable;

/**
 * Success, or failure with an error message.
 */
public class Result {

  static public Result success() {
    return new Result(null);
  }

  /** A failure carries no value, so it serves as a failed ValueResult of any type as well */
  static public <T> ValueResult<T> failure(String errorMessage) {
    return new ValueResult<>(errorMessage, null);
  }

  // == Members

  @Nullable private final String _errorMessage;

  protected Result(@Nullable String errorMessage) {
    _errorMessage = errorMessage;
  }

  public String errorMessage() {
    return _errorMessage == null ? "" : _errorMessage;
  }

  public boolean failed() {
    return _errorMessage != null;
  }

  /** The same outcome, carrying a value when it succeeded */
  public <T> ValueResult<T> withValue(T value) {
    return failed() ? failure(errorMessage()) : ValueResult.success(value);
  }
}
