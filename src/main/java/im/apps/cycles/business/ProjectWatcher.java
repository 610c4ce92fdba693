package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Threads;
import im.common.datastore.DataStoreInMemory;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ProjectWatcher {

  static public class Tests extends TestBase {

    @Test
    public void testMarksANewHeadDirty() {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        Project project = Project.Testing.inRepository(temp.slash("upstream"));
        ProjectList projects = ProjectList.open(GlobalTime.create(), DataStoreInMemory.create());
        projects.add(project);
        List<Project> dirty = new CopyOnWriteArrayList<>();
        projects.dirtyProjects().subscribe(dirty::add);
        ProjectWatcher watcher = new ProjectWatcher();
        CyclesController controller = CyclesController.Testing.create();

        watcher.look(controller, projects);
        waitUntil(() -> dirty.size() == 1);
        watcher.look(controller, projects);
        Git.Testing.commit(Git.open(temp.slash("upstream")), "build.sh", "echo building again");
        watcher.look(controller, projects);
        waitUntil(() -> dirty.size() == 2);
        Threads.sleep(200);
        assertEquals(2, dirty.size());
      }
    }

  }

  /**
   * Called once at startup, after the job starter is in place. Looks at the projects every 30
   * seconds on a daemon thread, until the controller stops.
   */
  static public void watch(CyclesController controller, ProjectList projects) {
    ProjectWatcher watcher = new ProjectWatcher();
    Thread thread = new Thread(() -> {
      while (controller.isNotStopped()) {
        watcher.look(controller, projects);
        Threads.sleep(30000);
      }
    }, "project watcher");
    thread.setDaemon(true);
    thread.start();
  }

  static public ProjectWatcher watch(ProjectList projects) {
    return new ProjectWatcher();
  }

  // == Members

  /** Per project id, the trunk head last acted on */
  private final Map<String, String> _heads = new HashMap<>();

  // -- Private

  /**
   * Marks each project dirty whose trunk head at its fetch URL differs from the head last acted
   * on. Before the first look that is the HEAD of the project's local clone, when there is one, so
   * what was built before a restart is not built again.
   */
  private void look(CyclesController controller, ProjectList projects) {
    for (Project project : projects.projects().toList()) {
      String fetchUrl = project.trunk.remoteRepository.fetchUrl;
      try {
        String head = Git.remoteHead(fetchUrl, project.trunk.branch);
        if (!_heads.containsKey(project.id)) {
          Filename local = controller.configuration().localDir.slash(project.id);
          _heads.put(project.id, local.exists() ? Git.open(local).head() : null);
        }
        if (!Objects.equals(head, _heads.get(project.id))) {
          _heads.put(project.id, head);
          projects.markDirty(project);
        }
      } catch (RuntimeException theException) {
        System.out.println("Unable to read the trunk of " + project.displayName + " at " + fetchUrl + ": " + theException.getMessage());
      }
    }
  }

}
