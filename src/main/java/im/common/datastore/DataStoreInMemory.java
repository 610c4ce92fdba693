/*
 * Values sit in a LinkedHashMap, so valuesAs gives them in the order their keys were first set;
 * setting a key again keeps its place.
 */
package im.common.datastore;

import im.common.collections.ListEx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the values themselves in memory.
 */
public class DataStoreInMemory extends DataStore {

  static public DataStoreInMemory create() {
    return new DataStoreInMemory();
  }

  // == Members

  private final Map<String, Object> _values = new LinkedHashMap<>();

  @Override
  public synchronized void set(String key, Object value) {
    _values.put(key, value);
  }

  @Override
  public synchronized <T> ListEx<T> valuesAs(Class<T> type) {
    ListEx<T> result = new ListEx<>();
    for (Object value : _values.values()) {
      // cast converts nothing; a value of another type throws ClassCastException.
      result.add(type.cast(value));
    }
    return result;
  }
}
