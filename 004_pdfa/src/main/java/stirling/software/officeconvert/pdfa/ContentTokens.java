package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;

/** Reads content streams into tokens and writes tokens back. */
final class ContentTokens {

    /** The most decoded bytes the streams of one content may hold. */
    private static final long MAX_BYTES = 256L * 1024 * 1024;

    private ContentTokens() {}

    /**
     * The tokens read before an error.
     *
     * @param tokens the tokens read
     * @param complete whether the streams were read to their end
     */
    record Salvaged(List<Object> tokens, boolean complete) {}

    /** The tokens of the streams, read as one content; fails on any syntax error. */
    static List<Object> parse(List<COSStream> streams) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(joined(streams));
        return parser.parse();
    }

    /** The tokens of the streams, up to the first one that cannot be read. */
    static Salvaged salvage(List<COSStream> streams) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(joined(streams));
        List<Object> tokens = new ArrayList<>();
        try {
            for (Object t; (t = parser.parseNextToken()) != null; ) {
                tokens.add(t);
            }
            return new Salvaged(tokens, true);
        } catch (IOException | RuntimeException e) {
            if (e instanceof IOException io) {
                Decoded.rethrowFatal(io);
            }
            return new Salvaged(tokens, false);
        }
    }

    /** Puts the tokens in place of the content of a node. */
    static void replace(ContentGraph.Node node, List<Object> tokens) throws IOException {
        List<COSStream> streams = node.streams();
        if (streams.isEmpty()) {
            return;
        }
        COSStream first = streams.get(0);
        write(first, tokens);
        if (node.kind() == ContentGraph.Kind.PAGE && streams.size() > 1) {
            node.owner().setItem(COSName.CONTENTS, first);
        }
    }

    /** Writes the tokens as the data of the stream, compressed. */
    static void write(COSStream stream, List<Object> tokens) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new ContentStreamWriter(buf).writeTokens(tokens);
        stream.removeItem(COSName.DECODE_PARMS);
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            buf.writeTo(out);
        }
    }

    private static byte[] joined(List<COSStream> streams) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (COSStream s : streams) {
            out.write(Decoded.bytes(s, MAX_BYTES - out.size(), "The content"));
            // Streams of one page are joined as if separated by white space.
            out.write('\n');
        }
        return out.toByteArray();
    }
}
