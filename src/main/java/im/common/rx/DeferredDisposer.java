package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/**
 * Closes what it is set to, once that is known. What is set after close() is closed at once.
 */
public class DeferredDisposer implements Disposable {

  static public DeferredDisposer create() {
    return new DeferredDisposer();
  }

  // == Members

  private boolean _closed = false;
  @Nullable private Disposable _target;

  public synchronized void setTo(Disposable target) {
    if (_closed) {
      target.close();
    } else {
      _target = target;
    }
  }

  @Override
  public synchronized void close() {
    _closed = true;
    if (_target != null) {
      _target.close();
      _target = null;
    }
  }
}
