package im.common;

import javax.annotation.Nullable;

public class Ensure {

  /** Returns the value, or throws a ProgramError when it is null */
  static public <T> T notNull(@Nullable T value) {
    if (value == null) {
      throw ProgramError.withMessage("Unexpected null value");
    }
    return value;
  }

  private Ensure() {
  }
}
