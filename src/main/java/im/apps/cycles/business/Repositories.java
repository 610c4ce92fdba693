/*
 * Hands out Git handles for the local clones of projects. A directory that does not exist yet is
 * cloned from the fetch URL, with origin's push URL set to the push URL. An existing one is
 * opened, and its origin URL must equal the fetch URL, or a ProgramError naming the URL is raised,
 * as the test checks. The class has no fields of its own.
 */
package im.apps.cycles.business;

import im.common.ProgramError;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class Repositories {

  static public class Tests extends TestBase {

    @Test
    public void testGetOrCreate() {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        String fetchUrl = Git.Testing.create(temp.slash("upstream"), "build.sh", "echo building").root().path();
        Repositories repositories = create();
        Git clone = repositories.getOrCreate(temp.slash("local"), fetchUrl, "git://push");
        assertEquals("git://push", clone.getConfig("remote.origin.pushurl"));
        assertTrue(clone.root().slash("build.sh").exists());
        repositories.getOrCreate(temp.slash("local"), fetchUrl, "git://push");
        try {
          repositories.getOrCreate(temp.slash("local"), "git://elsewhere", "git://push");
          fail("a clone of another repository was accepted");
        } catch (ProgramError expected) {
          assertContains("git://elsewhere", expected.getMessage());
        }
      }
    }

  }

  // == Factory

  static public Repositories create() {
    return new Repositories();
  }

  // == Private

  private Repositories() {}

  private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    Git git = Git.cloneFrom(localRepositoryDir, fetchUrl);
    // Fetching and pushing may use different addresses; the test checks that remote.origin.pushurl
    // holds the given push URL.
    git.setConfig("remote.origin.pushurl", pushUrl);
    return git;
  }

  private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    Git git = Git.open(localRepositoryDir.ensureDirectory());
    // Only the fetch URL is compared; the push URL of an existing clone is left as it is.
    git.assertConfig(
      "remote.origin.url",
      fetchUrl
    );
    return git;
  }

  public Git getOrCreate(Filename localRepositoryDir, String remoteUrl) {
    return getOrCreate(localRepositoryDir, remoteUrl, remoteUrl);
  }

  public Git getOrCreate(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    // Whether the directory exists is all that chooses between opening and cloning.
    if (localRepositoryDir.exists()) {
      return getExisting(localRepositoryDir, fetchUrl, pushUrl);
    }
    return createNew(localRepositoryDir, fetchUrl, pushUrl);
  }

}
