/*
 * Carries the state that the job starter, watcher and server share: the configuration, one
 * Repositories instance, the GlobalTime, and a stop flag guarded by a private lock. The main
 * thread blocks in waitForFinish until another thread calls stop. The flag is never cleared, so
 * once stopped, isNotStopped stays false.
 */
package im.apps.cycles.business;

import im.common.ProgramError;

public class CyclesController {

  static public class Testing {

    static public CyclesController create() {
      return CyclesController.create();
    }

  }

  /**
   * Builds its configuration with CyclesConfiguration.Testing, so its directories are temporary
   * and are removed at test teardown.
   */
  static public CyclesController create() {
    return new CyclesController(
      GlobalTime.create(),
      CyclesConfiguration.Testing.create()
    );
  }

  static public CyclesController create(GlobalTime time, CyclesConfiguration configuration) {
    return new CyclesController(time, configuration);
  }

  private final CyclesConfiguration _configuration;
  private boolean _isStopped = false;
  private final Object _lockObject = new Object();
  private final Repositories _repositories = Repositories.create();
  private final GlobalTime _time;

  public CyclesController(GlobalTime time, CyclesConfiguration configuration) {
    _time = time;
    _configuration = configuration;
  }

  public CyclesConfiguration configuration() {
    return _configuration;
  }

  public boolean isNotStopped() {
    synchronized (_lockObject) {
      return !_isStopped;
    }
  }

  public Repositories repositories() {
    return _repositories;
  }

  public void stop() {
    synchronized (_lockObject) {
      _isStopped = true;
      _lockObject.notify();
    }
  }

  public GlobalTime time() {
    return _time;
  }

  /**
   * The flag is checked again after every wake-up, so a spurious wake-up leads back to wait; if
   * stop was already called it returns at once. An interruption becomes a ProgramError.
   */
  public void waitForFinish() {
    while (true) {
      synchronized (_lockObject) {
        if (!_isStopped) {
          try {
            _lockObject.wait();
          } catch (Exception theException) {
            throw ProgramError.insteadOf(theException);
          }
        } else {
          return;
        }
      }
    }
  }

}
