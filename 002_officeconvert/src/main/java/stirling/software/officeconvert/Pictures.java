package stirling.software.officeconvert;

/** Whether a conversion keeps the document's pictures or leaves them out. */
public enum Pictures {
  KEEP,
  NONE
}
