package im.apps.cycles.business;

import im.common.ProgramError;
import im.common.git.Git;
import im.common.io.Filename;

/**
 * One instance per controller, reached through CyclesController.repositories().
 */
public class Repositories {

  // == Factory

  static public Repositories create() {
    return new Repositories();
  }

  // == Private

  private Repositories() {}

  private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    throw ProgramError.notImplementedYet();
  }

  private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    Git git = Git.open(localRepositoryDir.ensureDirectory());
    git.assertConfig(
      "blah",
      "value"
    );
    return git;
  }

  /**
   * Uses the same URL for both fetch and push.
   */
  public Git getOrCreate(Filename localRepositoryDir, String remoteUrl) {
    return getOrCreate(localRepositoryDir, remoteUrl, remoteUrl);
  }

  /**
   * The choice rests only on whether the directory exists. An existing directory is opened, and a
   * missing one goes to createNew.
   */
  public Git getOrCreate(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    if (localRepositoryDir.exists()) {
      return getExisting(localRepositoryDir, fetchUrl, pushUrl);
    }
    return createNew(localRepositoryDir, fetchUrl, pushUrl);
  }

}
