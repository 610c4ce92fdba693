package im.common;

import java.util.UUID;

public class Unique {

  /** A new identifier of letters, digits and dashes, so it can name a directory */
  static public String id() {
    return Ensure.notNull(UUID.randomUUID().toString());
  }

  private Unique() {
  }
}
