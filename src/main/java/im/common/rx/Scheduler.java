package im.common.rx;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Where scheduled actions run.
 */
public class Scheduler {

  /** A pool of daemon threads, grown as needed */
  static public final Scheduler threadPool = new Scheduler(Executors.newCachedThreadPool(action -> {
    Thread thread = new Thread(action, "scheduler");
    thread.setDaemon(true);
    return thread;
  }));

  // == Members

  private final Executor _executor;

  private Scheduler(Executor executor) {
    _executor = executor;
  }

  public void schedule(Runnable action) {
    _executor.execute(action);
  }
}
