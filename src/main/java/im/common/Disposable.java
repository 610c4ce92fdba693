package im.common;

/**
 * Something to close, whose close() throws nothing.
 */
public interface Disposable extends AutoCloseable {

  @Override
  void close();
}
