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
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.io.Sockets;

import javax.annotation.Nullable;

public class Cycles extends Application {

  // == command line settings

  @Optional(
    flag = "archivedir",
    description = "the archive directory",
    defaultValue = ""
  )
  @Nullable
  public String configArchiveDirectory;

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

  @Optional(
    flag = "name",
    description = "the instance name",
    defaultValue = ""
  )
  @Nullable
  public String configName;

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

  public static void main(String[] args) {
    Application.start(new Cycles(), Ensure.notNull(args));
  }

  private ValueResult<CyclesConfiguration> createTheConfiguration() {
    try {
      // The data directory itself is not passed to ensureDirectory here, but each subdirectory
      // below is.
      final Filename data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
      System.out.println("data directory is " + data.fullPath());

      Filename log = Filename.ifBlank(configLogDirectory, data.slash("log")).ensureDirectory();
      Filename jobs = Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
      Filename joblogs = Filename.ifBlank(configJobLogsDirectory, data.slash("joblog")).ensureDirectory();
      Filename local = Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
      Filename projects = Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
      Filename archive = Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();

      // A port of 0 (the default) means a free port is picked at startup, so the listening port
      // can change between runs unless one is given.
      int port = (configPort == 0) ? Sockets.freePort() : configPort;
      String cName = (configName == null)
        ? ""
        : Ensure.notNull(configName);
      // A missing or empty name becomes "cycles on " followed by the machine name.
      String name = Ensure.notNull(cName.length() == 0 ? "cycles on " + Habitat.machineName() : configName);
      CyclesConfiguration configuration = new CyclesConfiguration(log, jobs, joblogs, projects, local, archive, port, name);
      return ValueResult.success(configuration);
    } catch (Exception theException) {
      return ValueResult.failure("invalid directories.. " + theException.getMessage());
    }
  }

  @Override
  public Result execute() {
    // Every other directory defaults to a subdirectory of the data directory, so passing only the
    // data flag moves all of them. Each other flag overrides just its own directory.
    ValueResult<CyclesConfiguration> result = createTheConfiguration();
    if (result.failed()) {
      return result;
    }
    CyclesConfiguration configuration = Ensure.notNull(result.value());

    // Runs against the jobs directory before JobsList opens it, so the list loads whatever the
    // archiver leaves there.
    JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);
    // One GlobalTime is shared by projects, jobs and controller, so their tick values come from
    // the same sequence.
    GlobalTime time = GlobalTime.create();
    ProjectList projects = ProjectList.open(time, configuration.projectsDir);
    JobsList jobs = JobsList.open(time, configuration.jobsDir);
    CyclesController controller = CyclesController.create(time, configuration);
    JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);
    // The starter must exist before in-progress jobs are restarted, since restarting is handed the
    // starter.
    jobs.restartAnythingThatWasInProgress(starter);
    ProjectWatcher.watch(controller, projects);
    // The server stays open only while waitForFinish blocks. Once the controller is stopped, the
    // try block closes the server and execute returns success.
    try (CyclesServer ignored = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs)) {
      controller.waitForFinish();
    }
    return Result.success();
  }

}
