package im.common.applications;

import im.common.ProgramError;
import im.common.Result;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * A program whose @Optional fields are set from its command line.
 */
public abstract class Application {

  static public class Testing {

    /** Sets the fields from the arguments as start does, without running the application */
    static public Result configure(Application application, String... args) {
      return application.configure(args);
    }

  }

  /**
   * Sets each @Optional field from its default, then from the arguments, and runs execute().
   * Arguments that are wrong print what is wrong and the flags; they, and a failed result, exit
   * with 1.
   */
  static public void start(Application application, String[] args) {
    Result configured = application.configure(args);
    if (configured.failed()) {
      System.err.println(configured.errorMessage());
      System.err.println(application.usage());
      System.exit(1);
    }
    Result result = application.execute();
    if (result.failed()) {
      System.err.println(result.errorMessage());
      System.exit(1);
    }
  }

  // == Members

  public abstract Result execute();

  // -- Private

  private Result configure(String[] args) {
    Map<String, Field> flags = flags();
    for (Field field : flags.values()) {
      set(field, field.getAnnotation(Optional.class).defaultValue());
    }
    for (int index = 0; index < args.length; index += 2) {
      Field field = args[index].startsWith("--") ? flags.get(args[index].substring(2)) : null;
      if (field == null) {
        return Result.failure("Unknown flag " + args[index]);
      }
      if (index + 1 == args.length) {
        return Result.failure("The flag " + args[index] + " needs a value");
      }
      Result result = set(field, args[index + 1]);
      if (result.failed()) {
        return result;
      }
    }
    return Result.success();
  }

  /** The @Optional fields by flag, in the flags' order */
  private Map<String, Field> flags() {
    Map<String, Field> result = new TreeMap<>();
    for (Field field : getClass().getFields()) {
      Optional option = field.getAnnotation(Optional.class);
      if (option != null) {
        result.put(option.flag(), field);
      }
    }
    return result;
  }

  private Result set(Field field, String value) {
    try {
      if (field.getType() == int.class) {
        field.setInt(this, Integer.parseInt(value));
      } else {
        field.set(this, value);
      }
      return Result.success();
    } catch (NumberFormatException theException) {
      return Result.failure("The flag --" + field.getAnnotation(Optional.class).flag() + " needs a number, not " + value);
    } catch (IllegalAccessException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  private String usage() {
    StringBuilder result = new StringBuilder("Flags:");
    for (Field field : flags().values()) {
      Optional option = field.getAnnotation(Optional.class);
      result.append("\n  --").append(option.flag()).append(" <value>: ").append(option.description().trim())
        .append(" (default \"").append(option.defaultValue()).append("\")");
    }
    return result.toString();
  }
}
