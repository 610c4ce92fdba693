package im.common.rest;

import im.common.Disposable;
import im.common.ProgramError;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server that hands the requests under one path to a RestHandler. Other paths are
 * answered 404, and a handler that throws 500.
 */
public class RestServer implements Disposable {

  static public class Testing {

    /** Hands the URL to the handler through a fake connection, and gives back what it sent */
    static public RestConnectionFake.FakeRestResult run(String url, RestHandler handler) {
      return (RestConnectionFake.FakeRestResult) handler.handle(new RestConnectionFake(url));
    }

  }

  /** Serves the handler on the port, for the path and all that lies below it */
  static public RestServer start(int port, String path, RestHandler handler) {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext(path, exchange -> {
        try {
          handler.handle(new ExchangeConnection(exchange));
        } catch (RuntimeException theException) {
          System.out.println("Request " + exchange.getRequestURI() + " failed: " + theException);
          exchange.sendResponseHeaders(500, -1);
        } finally {
          exchange.close();
        }
      });
      server.start();
      return new RestServer(server);
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  // == Members

  private final HttpServer _server;

  private RestServer(HttpServer server) {
    _server = server;
  }

  @Override
  public void close() {
    _server.stop(0);
  }

  // -- Private

  static private class ExchangeConnection extends RestConnection {

    private final HttpExchange _exchange;

    ExchangeConnection(HttpExchange exchange) {
      _exchange = exchange;
    }

    @Override
    public RestResult sendString(String contentType, String body) {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      try {
        _exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        _exchange.sendResponseHeaders(200, bytes.length);
        _exchange.getResponseBody().write(bytes);
      } catch (IOException theException) {
        throw ProgramError.insteadOf(theException);
      }
      return new RestResult();
    }

    @Override
    public Url url() {
      return new Url(_exchange.getRequestURI());
    }
  }
}
