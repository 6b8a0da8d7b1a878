package stirling.software.jpdfium.model;

/** PDF file-format versions a document can be written as. */
public enum PdfVersion {
  V1_3("1.3"),
  V1_6("1.6"),
  V2_0("2.0");

  private final String number;

  PdfVersion(String number) {
    this.number = number;
  }

  /** The version as written in the file header, such as {@code "1.6"}. */
  public String number() {
    return number;
  }
}
