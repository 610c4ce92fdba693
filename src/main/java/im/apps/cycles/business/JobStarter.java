package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

/**
 * Starts a trunk build for every project the project list reports as dirty. The work runs on a
 * JobManager started with 5.
 */
public class JobStarter implements Disposable {

  static public JobStarter createWith(CyclesConfiguration config, CyclesController controller, ProjectList projectList, JobsList jobs) {
    return new JobStarter(config.jobLogsDir, config.localDir, controller, projectList, jobs);
  }

  // == Members

  private final CyclesController _controller;
  private final JobsList _jobList;
  private final Filename _jobLogDir;
  private final JobManager<Job> _jobManager;
  private final Filename _localDir;
  private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

  private JobStarter(Filename jobLogDir, Filename localDir, CyclesController controller, ProjectList projectList, JobsList jobList) {
    _controller = controller;
    _jobLogDir = jobLogDir;
    _localDir = localDir.ensureDirectory();
    _jobList = jobList;
    _jobManager = JobManager.start(5);
    // The subscription is kept in a DeferredDisposer so close() can end it before the job manager
    // shuts down.
    _projectSubscription.setTo(
      projectList
        .dirtyProjects()
        .subscribe(new ObserverBase<Project>() {
          @Override
          public void onNext(Project project) {
            buildProjectTrunk(project);
          }
        })
    );
  }

  /**
   * Each build gets a new job list entry whose id names its log file. For example, job 7 logs to
   * 7.log in the job log directory. The local repository lives in a directory named after the
   * project id.
   */
  private void buildProjectTrunk(Project project) {
    JobsList.Entry jobListEntry = _jobList.add(project.displayName);
    WorkItemLog log = new WorkItemLog(_jobLogDir.slash(jobListEntry.id + ".log").output());
    Git git = openOrCreateGit(_localDir.slash(project.id));
    TrunkWorkItem workItem = new TrunkWorkItem(log, git, project);
    workItem.startOn(_jobManager);
  }

  // -- Disposable support

  @Override
  public void close() {
    // Stop receiving projects first, so no new work item is started on a job manager that is
    // shutting down.
    _projectSubscription.close();
    _jobManager.shutdown();
  }

  // -- Private

  private Git openOrCreateGit(Filename localRepositoryDir) {
    // Only an existing directory yields a repository. Every other path ends in a ProgramError.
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
