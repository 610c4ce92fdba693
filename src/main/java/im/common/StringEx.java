package im.common;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class StringEx {

  static public boolean isNullOrEmpty(@Nullable String text) {
    return text == null || text.isEmpty();
  }

  /** Splits on the separator taken literally, not as a regular expression */
  static public String[] split(String text, String separator) {
    return text.split(Pattern.quote(separator));
  }

  private StringEx() {
  }
}
