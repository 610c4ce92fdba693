/*
 * Keeps the build job entries in memory and in a DataStore keyed by job id. Entries are immutable:
 * start and finish remove an entry and add a replacement with the same id, which overwrites the
 * stored copy. Every add or replacement takes a new tick from the shared GlobalTime, so jobsSince
 * can report what changed after a given tick and latest the most recent change. Opening reloads
 * the stored entries and moves the time and the next job number past them; one lock guards the
 * list and the counter.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.common.ProgramError;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

public class JobsList {

  /**
   * An entry with no start time is waiting, one with a start and no finish is in progress, and one
   * with both is done. time holds the tick of the write that made this version, not a clock time.
   */
  public class Entry {

    public final DateTime added;
    @Nullable public final DateTime finished;
    public final int id;
    public final String name;
    @Nullable public final DateTime started;
    public final int time;

    public Entry(int tick, int id, String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished) {
      this.time = tick;
      this.id = id;
      this.name = name;
      this.added = added;
      this.started = started;
      this.finished = finished;
    }

    /**
     * As the tests show, a start time that is null is left out of the JSON.
     */
    public String toJson() {
      return Json.encode(this);
    }

    @Override
    public String toString() {
      // The name is what appears in the error messages of start and finish.
      return name;
    }

  }

  static public class Testing {

    static public Entry addJobTo(JobsList list) {
      return list.add("testJob", Clock.secondsAgo(300), Clock.secondsAgo(200), Clock.secondsAgo(100));
    }

    static public Entry addWaitingTo(JobsList list) {
      return list.add("testJob", Clock.secondsAgo(300),null,null);
    }

    static public JobsList create() {
      return create(GlobalTime.create());
    }

    static public JobsList create(CyclesController controller) {
      return create(controller.time());
    }

    /**
     * Seeds one completed, one in-progress and one waiting entry.
     */
    static public JobsList create(GlobalTime time) {
      JobsList list = new JobsList(DataStoreInMemoryJson.create(), time);
      list.add("something completed", Clock.secondsAgo(1000), Clock.secondsAgo(400), Clock.secondsAgo(200));
      list.add("something in progress", Clock.secondsAgo(600), Clock.secondsAgo(500), null);
      list.add("something waiting", Clock.secondsAgo(200), null, null);
      return list;
    }

  }

  static public class Tests extends TestBase {

    @Test
    public void testJobsSinceTime() {
      JobsList list = Testing.create();
      // The tick is read before adding, and jobsSince keeps only ticks strictly greater, so only
      // the new entry is returned.
      int time = list.currentTime();
      Testing.addJobTo(list);
      List<Entry> jobs = list.jobsSince(time);
      assertEquals(
        1,
        jobs.size()
      );
    }

    @Test
    public void testJsonList() {
      JobsList list = Testing.create();
      String changes = Json.encode(list.jobsSince(0));
      System.out.println(changes);
      assertStartsWith("[", changes);
    }

    @Test
    public void testPersistence() {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
        Testing.addJobTo(jobs);
        // A second list over the same directory sees the stored entry.
        JobsList later = JobsList.open(GlobalTime.create(), temp.path());
        assertEquals(1, later.count());
      }
    }

    @Test
    public void testRestartAnythingThatWasInProgress() {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        CyclesController controller = CyclesController.Testing.create();
        ProjectList projects = ProjectList.open(controller.time(), DataStoreInMemory.create());
        Project project = Project.Testing.inRepository(temp.slash("upstream"));
        projects.add(project);
        JobsList list = Testing.create(controller);
        // Added then started but never finished, as a build cut off by a restart would leave it.
        Entry interrupted = list.start(list.add(project.displayName));
        JobStarter starter = JobStarter.createWith(controller.configuration(), controller, projects, list);
        addTeardown(starter);
        list.restartAnythingThatWasInProgress(starter);
        for (Entry entry : list.snapshot()) {
          // Every entry up to the interrupted one must now be waiting or finished.
          if (entry.id <= interrupted.id) {
            assertTrue(entry + " is done", entry.started == null || entry.finished != null);
          }
        }
        assertEquals(project.displayName, list.latest().name);
        // The rebuild appears under a new, higher id.
        assertTrue(list.latest().id > interrupted.id);
      }
    }

    @Test
    public void testTestJobsList() {
      JobsList list = Testing.create();
      boolean completed = false;
      boolean waiting = false;
      boolean inprogress = false;
      for (Entry job : list.snapshot()) {
        if (job.started == null) {
          waiting = true;
        } else if (job.finished == null) {
          inprogress = true;
        } else {
          completed = true;
        }
      }
      assertTrue(
        "check found waiting",
        waiting
      );
      assertTrue(
        "check found completed",
        completed
      );
      assertTrue(
        "check found in progress",
        inprogress
      );
    }

    @Test
    public void testToJson() {
      JobsList list = Testing.create();
      Entry started = Testing.addJobTo(list);
      assertContains(
        "started",
        started.toJson()
      );
      Entry waiting = Testing.addWaitingTo(list);
      assertDoesNotContain(
        "started",
        waiting.toJson()
      );
      System.out.println(started.toJson());
    }

    @Test
    public void testUpdatingAJob() {
      JobsList list = Testing.create();
      Entry original = Testing.addWaitingTo(list);
      int count = list.snapshot().size();
      Entry started = list.start(original);
      List<Entry> newList = list.snapshot();
      assertEquals(
        count,
        newList.size()
      );
      assertContains(
        started,
        newList
      );
      assertDoesNotContain(
        original,
        newList
      );
    }

  }

  /**
   * Entries are kept in the jobs directory under the store name jobs.
   */
  static public JobsList open(GlobalTime time, Filename jobsDir) {
    return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
  }

  private final Object _lockObject = new Object();
  private int _nextJobNumber;
  private final DataStore _store;
  private final GlobalTime _time;
  private List<Entry> _underlying;

  private JobsList(DataStore store, GlobalTime time) {
    synchronized (_lockObject) {
      _store = store;
      _time = time;
      _underlying = new ArrayList<>();
      _nextJobNumber = 1;
      // Stored entries may come in any order: the next job number ends one above the highest id,
      // so ids 1, 4 and 2 give 5.
      store.valuesAs(Entry.class).each(new Actions.Action1<Entry>() {
        @Override
        public void run(Entry job) {
          // Moves the shared time past each loaded tick.
          time.movePast(job.time);
          _nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
          _underlying.add(job);
        }
      });
    }
  }

  public Entry add(String name) {
    // A new entry is waiting: added now, neither started nor finished.
    return add(name, Clock.now(),null,null);
  }

  private Entry add(String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished) {
    synchronized (_lockObject) {
      // The number is taken and incremented under the lock, so concurrent adds get distinct ids.
      return add(name, _nextJobNumber++, added, started, finished);
    }
  }

  private Entry add(String name, int jobNumber, DateTime added, @Nullable DateTime started, @Nullable DateTime finished) {
    synchronized (_lockObject) {
      // Every write takes a fresh tick, and storing by id replaces any earlier stored version of
      // the same job.
      Entry job = new Entry(_time.tick(), jobNumber, name, added, started, finished);
      _underlying.add(job);
      _store.set(job.id, job);
      return job;
    }
  }

  public int count() {
    synchronized (_lockObject) {
      return _underlying.size();
    }
  }

  /**
   * Reads the current tick without advancing it, for a later jobsSince call.
   */
  public int currentTime() {
    return _time.peek();
  }

  /**
   * Requires an entry that was started and not yet finished. The returned entry replaces the given
   * one, and callers must use it from then on.
   */
  public Entry finish(Entry original) {
    if (original.finished != null) {
      throw ProgramError.withMessage(
        "Entry %s was already finished",
        original
      );
    }
    if (original.started == null) {
      throw ProgramError.withMessage(
        "Entry %s has not been started",
        original
      );
    }
    synchronized (_lockObject) {
      _underlying.remove(original);
      // Keeps the id, name, added and started times and stamps the finish time now.
      return add(original.name, original.id, original.added, original.started, Clock.now());
    }
  }

  /**
   * Returns a new list, so the caller can keep it after the lock is released.
   */
  public List<Entry> jobsSince(int time) {
    List<Entry> result = new ArrayList<>();
    synchronized (_lockObject) {
      for (Entry entry : _underlying) {
        if (entry.time > time) {
          result.add(entry);
        }
      }
    }
    return result;
  }

  /**
   * Picks the entry with the highest tick, that is the most recently added, started or finished
   * one; an empty list raises a ProgramError.
   */
  public Entry latest() {
    synchronized (_lockObject) {
      int bestTime = 0;
      Entry bestValue = null;
      for (Entry candidate : _underlying) {
        if (candidate.time > bestTime) {
          bestTime = candidate.time;
          bestValue = candidate;
        }
      }
      if (bestValue == null) {
        throw ProgramError.withMessage("no jobs were found");
      }
      return bestValue;
    }
  }

  /**
   * Finishes each entry that was started and not finished, and has the starter build its project
   * again under a new entry. An entry whose project no longer exists is only finished.
   */
  public void restartAnythingThatWasInProgress(JobStarter jobStarter) {
    // Iterates over a snapshot because finish changes the underlying list. Each interrupted entry
    // is finished before its project is queued again under a new entry.
    for (Entry entry : snapshot()) {
      if (entry.started != null && entry.finished == null) {
        finish(entry);
        jobStarter.buildProjectNamed(entry.name);
      }
    }
  }

  /**
   * A copy, so callers can iterate while entries are being replaced.
   */
  public List<Entry> snapshot() {
    synchronized (_lockObject) {
      return new ArrayList<>(_underlying);
    }
  }

  /**
   * Requires an entry not yet started; its finish time is carried over and the start time set to
   * now.
   */
  public Entry start(Entry original) {
    if (original.started != null) {
      throw ProgramError.withMessage(
        "Entry %s was already started",
        original
      );
    }
    synchronized (_lockObject) {
      _underlying.remove(original);
      return add(original.name, original.id, original.added, Clock.now(), original.finished);
    }
  }

  public GlobalTime time() {
    return _time;
  }

}
