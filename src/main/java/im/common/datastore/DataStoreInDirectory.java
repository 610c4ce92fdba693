/*
 * Stores each value as JSON in a file named by its key and the suffix, so setting a key again
 * overwrites that file. in creates the directory and its parents when missing, before the store is
 * built. valuesAs lists the files with the suffix, sorts them and decodes each as the given type.
 * Both methods are synchronized on the store.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.collections.ListEx;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Keeps each value as JSON in its own file, named key.extension, in one directory.
 */
public class DataStoreInDirectory extends DataStore {

  static public DataStoreInDirectory in(Filename directory, String extension) {
    return new DataStoreInDirectory(directory.ensureDirectory(), extension);
  }

  /** A store in a temporary directory, which is deleted after the test */
  static public DataStoreInDirectory inTemp(TemporaryDirectory directory, String extension) {
    TestBase.addTeardown(directory);
    return in(directory.path(), extension);
  }

  // == Members

  private final Filename _directory;
  private final String _suffix;

  private DataStoreInDirectory(Filename directory, String extension) {
    _directory = directory;
    // The dot is added here, so the extension is given without one: "jobs" makes key 3 the file
    // 3.jobs.
    _suffix = "." + extension;
  }

  @Override
  public synchronized void set(String key, Object value) {
    try {
      Files.writeString(_directory.slash(key + _suffix).asFile().toPath(), Json.encode(value), StandardCharsets.UTF_8);
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /** Reads the files in name order */
  @Override
  public synchronized <T> ListEx<T> valuesAs(Class<T> type) {
    ListEx<T> result = new ListEx<>();
    // A null listing means the directory could not be read.
    File[] files = _directory.asFile().listFiles((directory, name) -> name.endsWith(_suffix));
    if (files == null) {
      throw ProgramError.withMessage("Unable to read directory " + _directory);
    }
    // Files sort by path text, so 10.jobs comes before 2.jobs.
    Arrays.sort(files);
    for (File file : files) {
      try {
        result.add(Json.decode(Files.readString(file.toPath(), StandardCharsets.UTF_8), type));
      } catch (IOException theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
    return result;
  }
}
