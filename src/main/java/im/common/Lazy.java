package im.common;

/**
 * A value made by create() on the first call to value(), and kept.
 */
public abstract class Lazy<T> {

  private T _value;

  protected abstract T create();

  public synchronized T value() {
    if (_value == null) {
      _value = create();
    }
    return _value;
  }
}
