package im.common;

import javax.annotation.Nullable;

/**
 * A Result that carries a value when it succeeded.
 */
public class ValueResult<T> extends Result {

  static public <T> ValueResult<T> success(T value) {
    return new ValueResult<>(null, value);
  }

  // == Members

  @Nullable private final T _value;

  ValueResult(@Nullable String errorMessage, @Nullable T value) {
    super(errorMessage);
    _value = value;
  }

  /** Throws a ProgramError when the result failed */
  public T value() {
    if (failed()) {
      throw ProgramError.withMessage("No value: " + errorMessage());
    }
    return Ensure.notNull(_value);
  }
}
