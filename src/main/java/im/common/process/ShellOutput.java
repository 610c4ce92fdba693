package im.common.process;

import im.common.ProgramError;
import im.common.functions.Actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The output of a running process.
 */
public class ShellOutput {

  private final Process _process;

  ShellOutput(Process process) {
    _process = process;
  }

  /** Hands each line of output to the listener as it comes, and returns the exit code */
  public int waitForCompletion(Actions.Action1<String> listener) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        listener.run(line);
      }
      return _process.waitFor();
    } catch (IOException | InterruptedException theException) {
      _process.destroy();
      throw ProgramError.insteadOf(theException);
    }
  }
}
