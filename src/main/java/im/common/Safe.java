package im.common;

import javax.annotation.Nullable;

public class Safe {

  /** The number in the text, or 0 when it is not a number */
  static public int integer(@Nullable String text) {
    try {
      return Integer.parseInt(Ensure.notNull(text).trim());
    } catch (Exception theException) {
      return 0;
    }
  }

  private Safe() {
  }
}
