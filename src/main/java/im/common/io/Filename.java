package im.common.io;

import im.common.ProgramError;
import im.common.StringEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * A path in the file system, which may or may not exist yet.
 */
public class Filename {

  /** The path, or the fallback when the path is null or empty */
  static public Filename ifBlank(@Nullable String path, Filename fallback) {
    return StringEx.isNullOrEmpty(path) ? fallback : new Filename(path);
  }

  // == Members

  private final File _file;

  public Filename(String path) {
    _file = new File(path);
  }

  public File asFile() {
    return _file;
  }

  /** Creates the directory and its parents when missing; throws when that is not possible */
  public Filename ensureDirectory() {
    if (!_file.isDirectory() && !_file.mkdirs() && !_file.isDirectory()) {
      throw ProgramError.withMessage("Unable to create directory " + path());
    }
    return this;
  }

  public boolean exists() {
    return _file.exists();
  }

  public String fullPath() {
    return _file.getAbsolutePath();
  }

  public boolean mkdir() {
    return _file.mkdir();
  }

  /** A new file, replacing any that was there */
  public OutputStream output() {
    try {
      return new FileOutputStream(_file);
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public String path() {
    return _file.getPath();
  }

  public Filename slash(String name) {
    return new Filename(new File(_file, name).getPath());
  }

  @Override
  public String toString() {
    return path();
  }
}
