package im.common.rest;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * One request, and the way to answer it.
 */
public abstract class RestConnection {

  /**
   * The requested URL: for /update/5?callback=cb, filename() is "5" and string("callback") is
   * "cb".
   */
  static public class Url {

    private final URI _uri;

    public Url(URI uri) {
      _uri = uri;
    }

    public String filename() {
      String path = _uri.getPath() == null ? "" : _uri.getPath();
      return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The value of the query parameter, or null when there is none */
    @Nullable
    public String string(String name) {
      String query = _uri.getRawQuery();
      if (query == null) {
        return null;
      }
      for (String pair : query.split("&")) {
        String[] parts = pair.split("=", 2);
        if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
          return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return _uri.toString();
    }
  }

  // == Members

  /** Sends the text as the answer, with status 200 */
  public abstract RestResult sendString(String contentType, String body);

  public abstract Url url();
}
