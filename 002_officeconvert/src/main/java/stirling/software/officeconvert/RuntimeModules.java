package stirling.software.officeconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * The modules this library depends on and the jlink flag that adds each one.
 */
public final class RuntimeModules {

  /** Without these the library cannot run. */
  public static final List<String> REQUIRED =
      List.of("java.desktop", "java.xml", "java.management");

  /** Their absence breaks documents rather than startup, so it warns instead of failing. */
  public static final List<String> RECOMMENDED = List.of("jdk.charsets", "jdk.localedata");

  /** What each recommended module carries, for the warning that names its loss. */
  private static final Map<String, String> LOST_WITHOUT =
      Map.of(
          "jdk.charsets",
              "documents in Big5, Shift_JIS, EUC and other legacy encodings cannot be read",
          "jdk.localedata",
              "month and day names and Thai line breaking fall back to English rules");

  private static final String ADD =
      "jlink --add-modules "
          + String.join(",", REQUIRED)
          + ","
          + String.join(",", RECOMMENDED);

  /** The warnings are logged once per JVM. */
  private static final AtomicBoolean LOGGED = new AtomicBoolean();

  /**
   * The boot layer is a property of the JVM, so the check is too: resolved once on first use.
   */
  private static final class Boot {
    static final Report REPORT = inspect(m -> ModuleLayer.boot().findModule(m).isPresent());
  }

  /**
   * The modules a runtime lacks, required and recommended apart.
   */
  public record Report(List<String> missingRequired, List<String> missingRecommended) {

    public Report {
      missingRequired = List.copyOf(missingRequired);
      missingRecommended = List.copyOf(missingRecommended);
    }

    /**
     * Throws unless every required module is present.
     */
    public void check() {
      if (!missingRequired.isEmpty()) {
        throw new IllegalStateException(
            "This Java runtime lacks the module"
                + (missingRequired.size() == 1 ? " " : "s ")
                + String.join(", ", missingRequired)
                + ", which Stirling Office Convert needs; build the runtime with "
                + ADD);
      }
    }

    /**
     * One line per missing recommended module, naming what its loss degrades.
     */
    public List<String> warnings() {
      List<String> out = new ArrayList<>();
      for (String m : missingRecommended) {
        out.add(
            "This Java runtime lacks the module "
                + m
                + ", so "
                + LOST_WITHOUT.get(m)
                + "; add it with jlink --add-modules "
                + m);
      }
      return out;
    }
  }

  private RuntimeModules() {}

  public static Report inspect(Predicate<String> present) {
    Objects.requireNonNull(present, "present");
    List<String> required = new ArrayList<>();
    for (String m : REQUIRED) {
      if (!present.test(m)) {
        required.add(m);
      }
    }
    List<String> recommended = new ArrayList<>();
    for (String m : RECOMMENDED) {
      if (!present.test(m)) {
        recommended.add(m);
      }
    }
    return new Report(required, recommended);
  }

  /**
   * Fails fast when the running JVM lacks a required module, and logs a warning once for each
   * missing recommended one.
   */
  public static void check() {
    Report r = Boot.REPORT;
    r.check();
    if (!r.missingRecommended().isEmpty() && LOGGED.compareAndSet(false, true)) {
      System.Logger log = System.getLogger(RuntimeModules.class.getName());
      for (String w : r.warnings()) {
        log.log(System.Logger.Level.WARNING, w);
      }
    }
  }

  /** The warnings for the running JVM, for a caller that collects them rather than logging. */
  public static List<String> warnings() {
    return Boot.REPORT.warnings();
  }
}
