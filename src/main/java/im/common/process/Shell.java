package im.common.process;

import im.common.ProgramError;

import java.io.IOException;

public class Shell {

  /**
   * Starts the command, its error output merged into its output. A program name without a slash
   * is looked up on PATH.
   */
  static public ShellOutput execute(String... command) {
    try {
      return new ShellOutput(new ProcessBuilder(command).redirectErrorStream(true).start());
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  private Shell() {
  }
}
