package im.common.rest;

import java.net.URI;

/**
 * A connection for tests: the request is the URL given, and the answer is kept.
 */
public class RestConnectionFake extends RestConnection {

  static public class FakeRestResult extends RestResult {

    public final String data;

    FakeRestResult(String data) {
      this.data = data;
    }
  }

  // == Members

  private final Url _url;

  public RestConnectionFake(String url) {
    _url = new Url(URI.create(url));
  }

  @Override
  public RestResult sendString(String contentType, String body) {
    return new FakeRestResult(body);
  }

  @Override
  public Url url() {
    return _url;
  }
}
