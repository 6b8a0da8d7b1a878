package stirling.software.officeconvert;

import java.util.Objects;

/** How a PDF is bound into an ebook: whether it gets chapters, and which reader it is made for. */
public record EbookOptions(boolean chapters, Device device) {

  public EbookOptions {
    Objects.requireNonNull(device, "device");
  }

  public static EbookOptions defaults() {
    return new EbookOptions(true, Device.TABLET);
  }

  public EbookOptions chapters(boolean on) {
    return new EbookOptions(on, device);
  }

  public EbookOptions device(Device target) {
    return new EbookOptions(chapters, target);
  }

  /** The reader the ebook is made for. */
  public enum Device {
    TABLET,
    KINDLE
  }
}
