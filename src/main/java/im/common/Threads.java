package im.common;

public class Threads {

  /** Sleeps; an interrupt is rethrown as a ProgramError */
  static public void sleep(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException theException) {
      Thread.currentThread().interrupt();
      throw ProgramError.insteadOf(theException);
    }
  }

  private Threads() {
  }
}
