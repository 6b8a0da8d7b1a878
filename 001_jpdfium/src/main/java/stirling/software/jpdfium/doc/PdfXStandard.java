/*
 * Lists four PDF/X targets, each with a PDF version label, GTS version and conformance strings,
 * and a metadata flag. The transparency and ICC-color checks depend only on which constant is
 * asked.
 */
package stirling.software.jpdfium.doc;

/** Supported PDF/X target standards. */
public enum PdfXStandard {
  PDF_X_1A("PDF 1.3", "PDF/X-1:2001", "PDF/X-1a:2001", true),
  /**
   * PDF/X-3 has no conformance string, so gtsConformance() returns null for it.
   */
  PDF_X_3("PDF 1.3", "PDF/X-3:2002", null, true),
  PDF_X_4("PDF 1.6", "PDF/X-4", "PDF/X-4", true),
  PDF_X_6("PDF 2.0", "PDF/X-6", "PDF/X-6", true);

  private final String pdfVersion;
  private final String gtsVersion;
  private final String gtsConformance;
  private final boolean metadataSupported;

  PdfXStandard(
      String pdfVersion,
      String gtsVersion,
      String gtsConformance,
      boolean metadataSupported) {
    this.pdfVersion = pdfVersion;
    this.gtsVersion = gtsVersion;
    this.gtsConformance = gtsConformance;
    this.metadataSupported = metadataSupported;
  }

  public String pdfVersion() {
    return pdfVersion;
  }

  public String gtsVersion() {
    return gtsVersion;
  }

  public String gtsConformance() {
    return gtsConformance;
  }

  public boolean metadataSupported() {
    return metadataSupported;
  }

  @Deprecated
  public boolean implemented() {
    return metadataSupported();
  }

  public boolean allowsTransparency() {
    // True only for PDF/X-4 and PDF/X-6; PDF/X-1a and PDF/X-3 return false.
    return this == PDF_X_4 || this == PDF_X_6;
  }

  public boolean allowsIccBasedColors() {
    // Excludes only PDF/X-1a, so PDF/X-3, -4 and -6 return true.
    return this != PDF_X_1A;
  }
}
