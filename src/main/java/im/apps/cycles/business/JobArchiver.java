package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Moves finished jobs out of the jobs directory, so that JobsList loads only recent ones.
 */
public class JobArchiver {

  static public class Tests extends TestBase {

    @Test
    public void testArchivesFinishedJobsButTheLast() {
      try (TemporaryDirectory temp = TemporaryDirectory.create()) {
        JobsList jobs = JobsList.open(GlobalTime.create(), temp.slash("jobs"));
        JobsList.Testing.addJobTo(jobs);
        JobsList.Testing.addWaitingTo(jobs);
        JobsList.Testing.addJobTo(jobs);
        runUsing(temp.slash("jobs"), temp.slash("archive").ensureDirectory());
        assertTrue(temp.slash("archive").slash("1.jobs").exists());
        assertEquals(2, JobsList.open(GlobalTime.create(), temp.slash("jobs")).count());
        assertEquals(4, JobsList.open(GlobalTime.create(), temp.slash("jobs")).add("next").id);
      }
    }

  }

  /**
   * Moves the file of each finished job into the archive directory, except the job with the
   * highest id: it stays, so that job ids (and the log names they give) keep counting up after a
   * restart. Waiting and in-progress jobs stay.
   */
  static public void runUsing(Filename jobsDir, Filename archiveDir) {
    File[] files = jobsDir.asFile().listFiles((directory, name) -> name.endsWith(".jobs"));
    if (files == null) {
      throw ProgramError.withMessage("Unable to read directory " + jobsDir);
    }
    try {
      Map<File, JobsList.Entry> jobs = new HashMap<>();
      int highestId = 0;
      for (File file : files) {
        JobsList.Entry job = Json.decode(Files.readString(file.toPath(), StandardCharsets.UTF_8), JobsList.Entry.class);
        jobs.put(file, job);
        highestId = Math.max(highestId, job.id);
      }
      for (Map.Entry<File, JobsList.Entry> job : jobs.entrySet()) {
        if (job.getValue().finished != null && job.getValue().id != highestId) {
          Files.move(job.getKey().toPath(), archiveDir.slash(job.getKey().getName()).asFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

}
