/*
 * Turns each project the project list reports as dirty into a queued build. For every project it
 * adds a waiting job entry, opens or clones the project's local repository, opens a log file named
 * after the entry id, and queues a TrunkWorkItem. The queued task marks the entry started, runs
 * the item and marks it finished. buildProjectNamed feeds the same path, which is how the jobs
 * list restarts interrupted builds. close stops listening and shuts down the job manager.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.datastore.DataStoreInMemory;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Starts a trunk build for every project the project list reports as dirty. The work runs on a
 * JobManager with 5 threads.
 */
public class JobStarter implements Disposable {

  static public class Tests extends TestBase {

    @Test
    public void testBuildsADirtyProject() throws Exception {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        CyclesController controller = CyclesController.Testing.create();
        CyclesConfiguration configuration = controller.configuration();
        ProjectList projects = ProjectList.open(controller.time(), DataStoreInMemory.create());
        JobsList jobs = JobsList.open(controller.time(), configuration.jobsDir);
        Project project = Project.Testing.inRepository(temp.slash("upstream"));
        try (JobStarter ignored = createWith(configuration, controller, projects, jobs)) {
          projects.markDirty(project);
          // The jobs directory of a test controller starts empty, so one finished entry means this
          // build has completed.
          waitUntil(() -> jobs.count() == 1 && jobs.latest().finished != null);
        }
        // The clone sits in the local directory under the project id, and the log in the job log
        // directory under the entry id.
        assertTrue(configuration.localDir.slash(project.id).slash("build.sh").exists());
        String log = Files.readString(configuration.jobLogsDir.slash(jobs.latest().id + ".log").asFile().toPath());
        assertContains("building", log);
        assertContains("Succeeded", log);
      }
    }

  }

  static public JobStarter createWith(CyclesConfiguration config, CyclesController controller, ProjectList projectList, JobsList jobs) {
    return new JobStarter(config.jobLogsDir, config.localDir, controller, projectList, jobs);
  }

  // == Members

  private final CyclesController _controller;
  private final JobsList _jobList;
  private final Filename _jobLogDir;
  private final JobManager<Job> _jobManager;
  private final Filename _localDir;
  private final ProjectList _projectList;
  /**
   * Holds the dirty-project subscription so close can end it.
   */
  private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

  private JobStarter(Filename jobLogDir, Filename localDir, CyclesController controller, ProjectList projectList, JobsList jobList) {
    _controller = controller;
    _jobLogDir = jobLogDir;
    _localDir = localDir.ensureDirectory();
    _jobList = jobList;
    _projectList = projectList;
    // The manager exists before the subscription is made, so a notification arriving at once can
    // already be queued.
    _jobManager = JobManager.start(5);
    _projectSubscription.setTo(
      projectList
        .dirtyProjects()
        .subscribe(new ObserverBase<Project>() {
          @Override
          public void onNext(Project project) {
            // The entry, the clone and the log file are set up here on the notifying thread; only
            // the work item runs on the manager.
            buildProjectTrunk(project);
          }
        })
    );
  }

  private void buildProjectTrunk(Project project) {
    JobsList.Entry jobListEntry = _jobList.add(project.displayName);
    Project.Trunk.RemoteRepository remote = project.trunk.remoteRepository;
    // The first build of a project clones into localDir/<project id>; later builds reuse that
    // clone, whose origin must still be the same fetch URL.
    Git git = _controller.repositories().getOrCreate(_localDir.slash(project.id), remote.fetchUrl, remote.pushUrl);
    WorkItemLog log = new WorkItemLog(_jobLogDir.slash(jobListEntry.id + ".log").output());
    TrunkWorkItem workItem = new TrunkWorkItem(log, git, project);
    // The entry is started when the work item begins to run, and finished when it ends.
    _jobManager.add(() -> {
      // start returns a new entry, so finish must get started rather than jobListEntry, which has
      // no start time and would be rejected.
      JobsList.Entry started = _jobList.start(jobListEntry);
      workItem.run();
      _jobList.finish(started);
    });
  }

  /**
   * Builds the trunk of the project with this display name again, as for a dirty project. Does
   * nothing when there is no such project.
   */
  public void buildProjectNamed(String displayName) {
    // Only the first project with a matching display name is built.
    for (Project project : _projectList.projects().toList()) {
      if (project.displayName.equals(displayName)) {
        buildProjectTrunk(project);
        return;
      }
    }
  }

  // -- Disposable support

  @Override
  public void close() {
    // Listening stops before the manager shuts down.
    _projectSubscription.close();
    _jobManager.shutdown();
  }

  // -- Private

  private Git openOrCreateGit(Filename localRepositoryDir) {
    if (localRepositoryDir.exists()) {
      return Git.open(localRepositoryDir.ensureDirectory());
    }
    if (localRepositoryDir.mkdir()) {
      throw ProgramError.withMessage(
        "Automatic initialization of local git repository is not supported yet"
      );
    }
    throw ProgramError.withMessage(
      "Unable to create directory " + localRepositoryDir
    );
  }

}
