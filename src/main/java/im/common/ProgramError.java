package im.common;

/**
 * An unchecked error for what the program cannot recover from.
 */
public class ProgramError extends RuntimeException {

  static public ProgramError insteadOf(Throwable cause) {
    String message = cause.getMessage();
    return new ProgramError(message == null ? cause.toString() : message, cause);
  }

  /** The message is formatted with String.format only when arguments are given */
  static public ProgramError withMessage(String message, Object... args) {
    return new ProgramError(args.length == 0 ? message : String.format(message, args), null);
  }

  // -- Private

  private ProgramError(String message, Throwable cause) {
    super(message, cause);
  }
}
