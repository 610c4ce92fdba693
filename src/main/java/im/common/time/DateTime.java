package im.common.time;

import java.time.Instant;

/**
 * A moment in time; its text is ISO-8601 in UTC, e.g. 2026-12-17T13:11:55Z.
 */
public class DateTime {

  static public DateTime parse(String text) {
    return new DateTime(Instant.parse(text));
  }

  // == Members

  private final Instant _instant;

  DateTime(Instant instant) {
    _instant = instant;
  }

  @Override
  public String toString() {
    return _instant.toString();
  }
}
