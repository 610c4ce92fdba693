package im.common.json;

import im.common.time.DateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * JSON text of objects, through their fields. Reading is lenient: unquoted names and numbers in
 * quotes are accepted. A DateTime is written as its ISO-8601 text.
 */
public class Json {

  static public <T> T decode(String json, Class<T> type) {
    return GSON.fromJson(json, type);
  }

  static public String encode(Object value) {
    return GSON.toJson(value);
  }

  // -- Private

  static private final Gson GSON = new GsonBuilder()
    .setStrictness(Strictness.LENIENT)
    .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
      @Override
      public void write(JsonWriter out, DateTime value) throws IOException {
        out.value(value.toString());
      }

      @Override
      public DateTime read(JsonReader in) throws IOException {
        return DateTime.parse(in.nextString());
      }
    }.nullSafe())
    .create();

  private Json() {
  }
}
