package im.common.testing;

import im.common.Disposable;
import im.common.Threads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assert;

/**
 * Base of the tests: JUnit's asserts, a few more, and teardowns run after each test.
 */
public class TestBase extends Assert {

  static private final List<Disposable> _teardowns = new ArrayList<>();

  /** Closes the disposable after the current test, the latest added first */
  static public void addTeardown(Disposable disposable) {
    synchronized (_teardowns) {
      _teardowns.add(disposable);
    }
  }

  static public void assertContains(String expected, String actual) {
    assertTrue("expected \"" + expected + "\" in: " + actual, actual.contains(expected));
  }

  static public <T> void assertContains(T expected, List<T> actual) {
    assertTrue("expected " + expected + " in: " + actual, actual.contains(expected));
  }

  static public void assertDoesNotContain(String unexpected, String actual) {
    assertFalse("did not expect \"" + unexpected + "\" in: " + actual, actual.contains(unexpected));
  }

  static public <T> void assertDoesNotContain(T unexpected, List<T> actual) {
    assertFalse("did not expect " + unexpected + " in: " + actual, actual.contains(unexpected));
  }

  static public void assertStartsWith(String prefix, String actual) {
    assertTrue("expected to start with \"" + prefix + "\": " + actual, actual.startsWith(prefix));
  }

  /** Waits until the condition holds, and fails when it does not within 30 seconds */
  static public void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Threads.sleep(50);
    }
  }

  // == Members

  @After
  public void runTeardowns() {
    List<Disposable> teardowns;
    synchronized (_teardowns) {
      teardowns = new ArrayList<>(_teardowns);
      _teardowns.clear();
    }
    Collections.reverse(teardowns);
    for (Disposable teardown : teardowns) {
      teardown.close();
    }
  }
}
