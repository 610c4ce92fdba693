package im.common.rx;

/**
 * Receives the values of an Observable.
 */
public abstract class ObserverBase<T> {

  public abstract void onNext(T value);
}
