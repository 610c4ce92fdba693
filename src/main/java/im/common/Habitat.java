package im.common;

import im.common.io.Filename;

import java.net.InetAddress;

/**
 * Facts about the machine and process the program runs in.
 */
public class Habitat {

  static public Filename currentDirectory() {
    return new Filename(Ensure.notNull(System.getProperty("user.dir")));
  }

  static public String machineName() {
    try {
      return Ensure.notNull(InetAddress.getLocalHost().getHostName());
    } catch (Exception theException) {
      return "localhost";
    }
  }

  private Habitat() {
  }
}
