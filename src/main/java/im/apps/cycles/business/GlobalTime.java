package im.apps.cycles.business;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one sequence of ticks that projects, jobs and the update feed share. It starts at 0.
 */
public class GlobalTime {

  static public GlobalTime create() {
    return new GlobalTime();
  }

  // == Members

  private final AtomicInteger _time = new AtomicInteger(0);

  /** Makes the current value at least the given tick */
  public void movePast(int tick) {
    _time.accumulateAndGet(tick, Math::max);
  }

  public int peek() {
    return _time.get();
  }

  /** Moves to the next value and returns it */
  public int tick() {
    return _time.incrementAndGet();
  }

}
