/*
 * Makes DateTime values for now, or for some seconds before now.
 */
package im.common.time;

import java.time.Instant;

public class Clock {

  static public DateTime now() {
    return new DateTime(Instant.now());
  }

  static public DateTime secondsAgo(long seconds) {
    // A negative count gives a later moment.
    return new DateTime(Instant.now().minusSeconds(seconds));
  }

  private Clock() {
  }
}
