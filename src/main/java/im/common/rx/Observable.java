package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of values for observers. Closing what subscribe returns ends the subscription.
 */
public abstract class Observable<T> {

  /** Hands the items to each observer, in order, as it subscribes */
  static public <T> Observable<T> from(Iterable<T> items) {
    return new Observable<T>() {
      @Override
      public Disposable subscribe(ObserverBase<T> observer) {
        for (T item : items) {
          observer.onNext(item);
        }
        return () -> {};
      }
    };
  }

  // == Members

  public abstract Disposable subscribe(ObserverBase<T> observer);

  public Disposable subscribe(Actions.Action1<T> action) {
    return subscribe(new ObserverBase<T>() {
      @Override
      public void onNext(T value) {
        action.run(value);
      }
    });
  }

  /** The same values, each handed to the observer on the scheduler */
  public Observable<T> observeOn(Scheduler scheduler) {
    Observable<T> source = this;
    return new Observable<T>() {
      @Override
      public Disposable subscribe(ObserverBase<T> observer) {
        return source.subscribe(new ObserverBase<T>() {
          @Override
          public void onNext(T value) {
            scheduler.schedule(() -> observer.onNext(value));
          }
        });
      }
    };
  }

  /** The values handed over while subscribing */
  public List<T> toList() {
    List<T> result = new ArrayList<>();
    subscribe(result::add).close();
    return result;
  }
}
