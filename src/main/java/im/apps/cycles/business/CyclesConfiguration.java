/*
 * Holds the six directories, the port and the instance name that the rest of the program reads, as
 * final fields set once. The constructor ensures each directory it is given, so an instance refers
 * to directories that exist. Testing.create puts them all under a temporary directory removed at
 * test teardown, with a free port.
 */
package im.apps.cycles.business;

import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

public class CyclesConfiguration {

  static public class Testing {

    static public CyclesConfiguration create() {
      TemporaryDirectory directory = TemporaryDirectory.create();
      CyclesConfiguration result = new CyclesConfiguration(
        directory.slash("log"),
        directory.slash("jobs"),
        directory.slash("joblogs"),
        directory.slash("projects"),
        directory.slash("local"),
        directory.slash("archive"), Sockets.freePort(),
        "test server"
      );
      TestBase.addTeardown(directory);
      return result;
    }

  }

  public final Filename logDir;
  public final Filename jobsDir;
  public final Filename jobLogsDir;
  public final Filename projectsDir;
  public final Filename localDir;
  public final Filename archiveDir;
  public final int port;
  public final String name;

  /**
   * Arguments come as log, jobs, job logs, projects, local, archive; swapping two Filenames still
   * compiles.
   */
  public CyclesConfiguration(Filename logDir, Filename jobsDir, Filename jobLogsDir, Filename projectsDir, Filename localDir, Filename archiveDir, int port, String name) {
    this.logDir = logDir.ensureDirectory();
    this.jobsDir = jobsDir.ensureDirectory();
    this.jobLogsDir = jobLogsDir.ensureDirectory();
    this.projectsDir = projectsDir.ensureDirectory();
    this.localDir = localDir.ensureDirectory();
    this.archiveDir = archiveDir.ensureDirectory();
    this.port = port;
    this.name = name;
  }

}
