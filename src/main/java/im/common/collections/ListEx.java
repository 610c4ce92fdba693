package im.common.collections;

import im.common.functions.Actions;
import im.common.rx.Observable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list with actions over its items and a way to observe them.
 */
public class ListEx<T> extends ArrayList<T> {

  @SafeVarargs
  static public <T> ListEx<T> from(T... items) {
    ListEx<T> result = new ListEx<>();
    result.addAll(Arrays.asList(items));
    return result;
  }

  // == Members

  public void each(Actions.Action1<T> action) {
    for (T item : this) {
      action.run(item);
    }
  }

  /** Runs the action on each item and gives the same list back */
  public ListEx<T> touch(Actions.Action1<T> action) {
    each(action);
    return this;
  }

  /** Hands the items to each subscriber when it subscribes */
  public Observable<T> toObservable() {
    return Observable.from(new ArrayList<>(this));
  }
}
