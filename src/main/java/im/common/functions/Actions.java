/*
 * Holds Action1, a callback that takes one value and returns nothing.
 */
package im.common.functions;

public class Actions {

  public interface Action1<T> {
    void run(T value);
  }

  private Actions() {
  }
}
