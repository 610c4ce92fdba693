package im.common.rest;

/**
 * Answers the requests of a RestServer.
 */
public interface RestHandler {

  RestResult handle(RestConnection connection);
}
