package stirling.software.officeconvert.model;

import java.util.ArrayList;
import java.util.List;

/** The lists of a document: instances, each with a definition of nine levels. */
public final class Numbering {

  /**
   * A list level: Word number format (decimal, bullet, lowerLetter...), the label text with %1..%9
   * for the level counters, the marker style (null for the paragraph's), and indents in points.
   */
  public record Level(
      String format, String text, RunStyle markerStyle, float indentLeft, float hanging) {}

  public static final class Definition {
    public final Level[] levels = new Level[9];
  }

  public static final class Instance {
    public final int numId;
    public final Definition definition;
    /** The first number of each level. */
    public final int[] starts = {1, 1, 1, 1, 1, 1, 1, 1, 1};

    Instance(int numId, Definition definition) {
      this.numId = numId;
      this.definition = definition;
    }
  }

  public final List<Instance> instances = new ArrayList<>();

  /** A new list instance with its own empty definition; numIds count from 1. */
  public Instance create() {
    Instance inst = new Instance(instances.size() + 1, new Definition());
    instances.add(inst);
    return inst;
  }

  public boolean isEmpty() {
    return instances.isEmpty();
  }

  /** The instance {@code numId}, null if there is none. */
  public Instance get(int numId) {
    for (Instance inst : instances) {
      if (inst.numId == numId) {
        return inst;
      }
    }
    return null;
  }
}
