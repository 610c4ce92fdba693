package im.common.testing;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A new directory under the system's temporary directory; close() deletes it with all it holds.
 */
public class TemporaryDirectory implements Disposable {

  static public TemporaryDirectory create() {
    try {
      return new TemporaryDirectory(Files.createTempDirectory("temp"));
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  // == Members

  private final Path _path;

  private TemporaryDirectory(Path path) {
    _path = path;
  }

  public Filename path() {
    return new Filename(_path.toString());
  }

  public Filename slash(String name) {
    return path().slash(name);
  }

  public void write(String name, String text) {
    try {
      Files.writeString(_path.resolve(name), text, StandardCharsets.UTF_8);
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /** Deletes what it can: a file still in use is left behind */
  @Override
  public void close() {
    try (Stream<Path> paths = Files.walk(_path)) {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    } catch (IOException theException) {
      // already gone
    }
  }
}
