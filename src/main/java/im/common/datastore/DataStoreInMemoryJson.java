package im.common.datastore;

import im.common.collections.ListEx;
import im.common.json.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the values' JSON text in memory, so each read gives new objects, as a file would.
 */
public class DataStoreInMemoryJson extends DataStore {

  static public DataStoreInMemoryJson create() {
    return new DataStoreInMemoryJson();
  }

  // == Members

  private final Map<String, String> _values = new LinkedHashMap<>();

  @Override
  public synchronized void set(String key, Object value) {
    _values.put(key, Json.encode(value));
  }

  @Override
  public synchronized <T> ListEx<T> valuesAs(Class<T> type) {
    ListEx<T> result = new ListEx<>();
    for (String json : _values.values()) {
      result.add(Json.decode(json, type));
    }
    return result;
  }
}
