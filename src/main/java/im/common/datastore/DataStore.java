package im.common.datastore;

import im.common.collections.ListEx;

/**
 * Values kept under keys. Setting a key again replaces its value.
 */
public abstract class DataStore {

  public void set(int key, Object value) {
    set(String.valueOf(key), value);
  }

  public abstract void set(String key, Object value);

  /** Every value held now, as the given type */
  public abstract <T> ListEx<T> valuesAs(Class<T> type);
}
