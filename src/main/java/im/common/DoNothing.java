package im.common;

public class DoNothing {

  /** Nothing at all */
  public static void with(Object whocares) {
  }

  /**
   * Private so the class is never instantiated; only with() is used.
   */
  private DoNothing() {
  }
}
