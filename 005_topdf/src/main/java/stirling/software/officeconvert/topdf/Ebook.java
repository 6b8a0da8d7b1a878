package stirling.software.officeconvert.topdf;

import java.io.IOException;

/** An e-book's parsed content together with the assets its pages reference. */
record Ebook(EpubBook.Book book, HtmlAssets assets) {
    /** The name the combined book page is presented under. */
    static final String PAGE = "book.html";

    static HtmlAssets assets(Files files) {
        return new HtmlAssets() {
            @Override
            public String base() {
                return PAGE;
            }

            @Override
            public byte[] read(String reference) throws IOException {
                return reference == null ? null : files.read(reference);
            }
        };
    }

    /** Reads a resource of the book by name. */
    interface Files {
        byte[] read(String name) throws IOException;
    }
}
