package im.apps.cycles.business;

import im.apps.cycles.data.ProjectList;

public class ProjectWatcher {

  /**
   * Called once at startup, after the job starter is in place.
   */
  static public void watch(CyclesController controller, ProjectList projects) {
  }

  static public ProjectWatcher watch(ProjectList projects) {
    return new ProjectWatcher();
  }

}
