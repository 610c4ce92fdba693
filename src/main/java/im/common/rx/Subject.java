package im.common.rx;

import im.common.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each value given to onNext to the observers subscribed at that moment.
 */
public class Subject<T> extends Observable<T> {

  static public <T> Subject<T> create() {
    return new Subject<>();
  }

  // == Members

  private final List<ObserverBase<T>> _observers = new CopyOnWriteArrayList<>();

  public void onNext(T value) {
    for (ObserverBase<T> observer : _observers) {
      observer.onNext(value);
    }
  }

  @Override
  public Disposable subscribe(ObserverBase<T> observer) {
    _observers.add(observer);
    return () -> _observers.remove(observer);
  }
}
