/*
 * Helpers for Iterable values.
 */
package im.common.collections;

public class IterableEx {

  /** The items' texts joined with ", " */
  static public String toString(Iterable<?> items) {
    StringBuilder result = new StringBuilder();
    for (Object item : items) {
      // The separator is added only after some text has been written, so an empty iterable gives
      // "".
      if (result.length() > 0) {
        result.append(", ");
      }
      result.append(item);
    }
    return result.toString();
  }

  private IterableEx() {
  }
}
