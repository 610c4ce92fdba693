/*
 * Plain data for a build project: an id, a display name, a time value, a trunk giving the remote
 * repository, branch and scripts, and a list of shadow branches. All fields are public and
 * mutable. Testing builds sample projects, and inRepository backs one with a real git repository
 * so that builds and head checks work locally.
 */
package im.apps.cycles.data;

import im.common.Unique;
import im.common.collections.ListEx;
import im.common.git.Git;
import im.common.io.Filename;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project {

  static public class Testing {

    /**
     * Each call takes a fresh id from Unique, so sample projects get separate clone directories.
     */
    static public Project create() {
      return new Project(
        Unique.id(),
        20,
        "Blah",
        new Trunk(new Trunk.RemoteRepository("git://fetch", "git://push"), "master", "build.sh", "test.sh"),
        ListEx.from(new Shadow("Jane's branch", "jane"))
      );
    }

    /** A project whose trunk is a new git repository in the directory, holding build.sh and test.sh */
    static public Project inRepository(Filename directory) {
      Git.Testing.create(directory, "build.sh", "echo building", "test.sh", "echo testing");
      Project result = create();
      // Only the fetch URL is pointed at the new repository; the push URL stays the sample one.
      result.trunk.remoteRepository.fetchUrl = directory.path();
      return result;
    }

    /**
     * This sample has no test script and no shadows.
     */
    static public Project cyclestest() {
      return new Project(
        Unique.id(),
        12,
        "Cycles test",
        new Trunk(new Trunk.RemoteRepository("git://git.example/sampleuser/cyclestest.git", "https://git.example/sampleuser/cyclestest.git"), "master", "build.bat", null),
        new ArrayList<>()
      );
    }

  }

  // == Members

  public String displayName;
  /**
   * The id names the project's clone directory under the local directory.
   */
  public String id;
  public List<Shadow> shadows;
  public int time;
  public Trunk trunk;

  static public class Shadow {

    public String branch;
    public String displayName;

    public Shadow(String displayName, String branch) {
      this.displayName = displayName;
      this.branch = branch;
    }

  }

  static public class Trunk {

    static public class RemoteRepository {

      /**
       * Used to clone the project and to read the head of its trunk branch; pushUrl is set as the
       * clone's origin push URL.
       */
      public String fetchUrl;
      public String pushUrl;

      public RemoteRepository(String fetchUrl, String pushUrl) {
        this.fetchUrl = fetchUrl;
        this.pushUrl = pushUrl;
      }

    }

    /**
     * The branch whose remote head the watcher compares.
     */
    public String branch;
    public String buildScript;
    public RemoteRepository remoteRepository;
    /**
     * Null when the project has no test script.
     */
    @Nullable public String testScript;

    public Trunk(RemoteRepository remoteRepository, String branch, String buildScript, @Nullable String testScript) {
      this.remoteRepository = remoteRepository;
      this.branch = branch;
      this.buildScript = buildScript;
      this.testScript = testScript;
    }

  }

  public Project(String id, int time, String displayName, Trunk trunk, List<Shadow> shadows) {
    this.id = id;
    this.time = time;
    this.displayName = displayName;
    this.trunk = trunk;
    this.shadows = shadows;
  }

}
