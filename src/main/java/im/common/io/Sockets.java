package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public class Sockets {

  /** A port that no one listens on right now */
  static public int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  private Sockets() {
  }
}
