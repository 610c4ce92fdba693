package im.common.jobs;

import im.common.ProgramError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the jobs added to it on a fixed number of daemon threads, in the order they were added.
 */
public class JobManager<T extends Job> {

  static public <T extends Job> JobManager<T> start(int threads) {
    return new JobManager<>(threads);
  }

  // == Members

  private final ExecutorService _executor;

  private JobManager(int threads) {
    _executor = Executors.newFixedThreadPool(threads, job -> {
      Thread thread = new Thread(job, "job");
      thread.setDaemon(true);
      return thread;
    });
  }

  public void add(T job) {
    _executor.execute(job);
  }

  /** Drops the waiting jobs and interrupts the running ones */
  public void shutdown() {
    _executor.shutdownNow();
  }

  /** Takes no more jobs, and waits until those added have run */
  public void shutdownWhenAllDone() {
    _executor.shutdown();
    try {
      _executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    } catch (InterruptedException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }
}
