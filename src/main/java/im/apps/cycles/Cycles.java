/*
 * Parses command-line flags into the public config fields, turns them into a CyclesConfiguration,
 * then builds the running service. It archives old jobs, opens the project and job lists, creates
 * the controller and job starter, restarts interrupted jobs, starts the project watcher and serves
 * the UI until the controller is stopped. The project list, job list and controller are all handed
 * the same GlobalTime. From the moment the configuration exists, console output is also copied
 * into a log file.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TestBase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.annotation.Nullable;

import org.junit.Test;

public class Cycles extends Application {

  // == command line settings

  @Optional(
    flag = "archivedir",
    description = "the archive directory",
    defaultValue = ""
  )
  @Nullable
  public String configArchiveDirectory;

  /**
   * The other directory flags default to empty and then fall back to a subdirectory of this one.
   */
  @Optional(
    flag = "data",
    description = "where all output files should be stored",
    defaultValue = "data"
  )
  @Nullable
  public String configDataDirectory;

  @Optional(
    flag = "jobslogdir",
    description = "the directory where job logs are stored",
    defaultValue = ""
  )
  @Nullable
  public String configJobLogsDirectory;

  @Optional(
    flag = "jobsdir",
    description = "the directory where jobs are stored",
    defaultValue = ""
  )
  @Nullable
  public String configJobsDirectory;

  @Optional(
    flag = "localDir",
    description = "the root for local git repositories",
    defaultValue = ""
  )
  @Nullable
  public String configLocalDirectory;

  @Optional(
    flag = "logdir",
    description = "the directory where program logs are written ",
    defaultValue = ""
  )
  @Nullable
  public String configLogDirectory;

  /**
   * An empty or missing name is replaced when the configuration is built.
   */
  @Optional(
    flag = "name",
    description = "the instance name",
    defaultValue = ""
  )
  @Nullable
  public String configName;

  /**
   * Zero, the default, means a free port is chosen at startup.
   */
  @Optional(
    flag = "port",
    description = "the port to listen on",
    defaultValue = "0"
  )
  public int configPort;

  @Optional(
    flag = "projectdir",
    description = "the directory where project files are written ",
    defaultValue = ""
  )
  @Nullable
  public String configProjectDirectory;

  static public class Tests extends TestBase {

    @Test
    public void testFlags() {
      Cycles cycles = new Cycles();
      // configure reports problems as a failed Result rather than throwing: an unknown flag is
      // named in the error message, and a flag with no value or a non-numeric port fails.
      assertFalse(Application.Testing.configure(cycles, "--port", "8080", "--name", "orion").failed());
      assertEquals(8080, cycles.configPort);
      assertEquals("orion", cycles.configName);
      // A flag that was not given keeps its declared default.
      assertEquals("data", cycles.configDataDirectory);
      assertContains("--nope", Application.Testing.configure(cycles, "--nope", "1").errorMessage());
      assertTrue(Application.Testing.configure(cycles, "--port").failed());
      assertTrue(Application.Testing.configure(cycles, "--port", "eighty").failed());
    }

  }

  public static void main(String[] args) {
    Application.start(new Cycles(), Ensure.notNull(args));
  }

  /**
   * Each directory flag left blank falls back to a subdirectory of the data directory, which is
   * created if needed; with no flags, for example, job logs go to data/joblog. Any exception on
   * the way, such as a directory that cannot be created, becomes a failed result instead of
   * escaping.
   */
  private ValueResult<CyclesConfiguration> createTheConfiguration() {
    try {
      final Filename data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
      System.out.println("data directory is " + data.fullPath());

      Filename log = Filename.ifBlank(configLogDirectory, data.slash("log")).ensureDirectory();
      Filename jobs = Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
      Filename joblogs = Filename.ifBlank(configJobLogsDirectory, data.slash("joblog")).ensureDirectory();
      Filename local = Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
      Filename projects = Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
      Filename archive = Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();

      // For example --port 8080 keeps 8080, while the default 0 asks Sockets for a free port.
      int port = (configPort == 0) ? Sockets.freePort() : configPort;
      String givenName = (configName == null)
        ? ""
        : Ensure.notNull(configName);
      // A null or empty name becomes "cycles on " followed by the machine name.
      String name = Ensure.notNull(givenName.length() == 0 ? "cycles on " + Habitat.machineName() : configName);
      // The argument order puts the project directory before the local one.
      CyclesConfiguration configuration = new CyclesConfiguration(log, jobs, joblogs, projects, local, archive, port, name);
      return ValueResult.success(configuration);
    } catch (Exception theException) {
      return ValueResult.failure("invalid directories.. " + theException.getMessage());
    }
  }

  @Override
  public Result execute() {
    // A configuration failure is returned as it is, before any log is opened or thread started.
    ValueResult<CyclesConfiguration> result = createTheConfiguration();
    if (result.failed()) {
      return result;
    }
    CyclesConfiguration configuration = Ensure.notNull(result.value());
    // Redirecting output first means everything printed by the steps below also lands in the log.
    logTo(configuration.logDir);

    // The archiver runs before JobsList.open reads the jobs directory.
    JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);
    GlobalTime time = GlobalTime.create();
    ProjectList projects = ProjectList.open(time, configuration.projectsDir);
    JobsList jobs = JobsList.open(time, configuration.jobsDir);
    CyclesController controller = CyclesController.create(time, configuration);
    // The starter subscribes to dirty projects, so it has to exist before interrupted jobs are
    // restarted through it and before the watcher starts marking projects dirty.
    JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);
    jobs.restartAnythingThatWasInProgress(starter);
    ProjectWatcher.watch(controller, projects);
    // The server stays open only while waitForFinish blocks. Once the controller is stopped, the
    // try block closes the server and the starter, and execute returns success.
    try (starter; CyclesServer ignored = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs)) {
      controller.waitForFinish();
    }
    return Result.success();
  }

  // -- Private

  /** From here on, what the program prints goes to LOGDIR/cycles.log as well as to the console */
  static private void logTo(Filename logDir) {
    try {
      // Opened in append mode, so each run adds to the existing cycles.log instead of truncating
      // it.
      OutputStream log = new FileOutputStream(logDir.slash("cycles.log").asFile(), true);
      // Standard output and error are both wrapped around the same file stream, so the log holds
      // them interleaved in the order written, while each still reaches its own console stream.
      System.setOut(tee(System.out, log));
      System.setErr(tee(System.err, log));
    } catch (IOException theException) {
      // Failing to open the log aborts startup with a ProgramError.
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * Returns an autoflushing stream whose every write goes first to the console stream, then to the
   * log.
   */
  static private PrintStream tee(PrintStream console, OutputStream log) {
    return new PrintStream(new OutputStream() {
      @Override
      public void write(int oneByte) throws IOException {
        console.write(oneByte);
        log.write(oneByte);
      }

      @Override
      public void write(byte[] bytes, int offset, int length) throws IOException {
        console.write(bytes, offset, length);
        log.write(bytes, offset, length);
      }
    }, true);
  }

}
