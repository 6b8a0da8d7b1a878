/*
 * Parses XML from streams or readers, either into a DOM document or into a StAX event reader, with
 * document type declarations and external entities turned off. DOM parsing builds a fresh
 * DocumentBuilder for each call and turns parser failures into IOException. A DOCTYPE failure gets
 * the fixed DOCTYPE_REFUSED message. StAX readers come from one shared factory and are wrapped in
 * Guarded, which raises that same message when next() meets a DTD event. refusedDoctype lets
 * callers tell this refusal apart from other bad input by finding that message anywhere in the
 * cause chain.
 */
package stirling.software.officeconvert.topdf.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML parsing with document type declarations refused and external entities off, as a DOM or as a
 * StAX reader.
 */
public final class SecureXml {
    /** The message of the failure raised for a document carrying a DOCTYPE. */
    static final String DOCTYPE_REFUSED = "The XML holds a document type declaration, which is refused";

    /**
     * Built once when the class loads, so every reader made by the two reader methods shares this
     * configuration.
     */
    private static final XMLInputFactory STAX = stax();

    private SecureXml() {}

    private static XMLInputFactory stax() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return factory;
    }

    private static DocumentBuilder builder() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this feature the parser fails on any DOCTYPE instead of reading it, and parse
            // relies on that failure's message to raise DOCTYPE_REFUSED.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IOException("No secure XML parser is available", e);
        }
    }

    public static Document parse(InputStream in) throws IOException {
        return parse(new InputSource(in));
    }

    public static Document parse(Reader in) throws IOException {
        return parse(new InputSource(in));
    }

    private static Document parse(InputSource source) throws IOException {
        // The OfficeZip check runs before the builder is made, so if it fails the call stops
        // before any input is read.
        OfficeZip.checkNotInterrupted();
        try {
            return builder().parse(source);
        } catch (SAXException e) {
            // A null message becomes empty so the contains test below cannot throw.
            String message = e.getMessage() == null ? "" : e.getMessage();
            // Matching on the text is how the refusal is recognised. The rethrown failure carries
            // the fixed message that refusedDoctype looks for, with the parser failure kept as its
            // cause.
            if (message.contains("DOCTYPE")) {
                throw new IOException(DOCTYPE_REFUSED, e);
            }
            // An InterruptedIOException wrapped by the parser is rethrown as itself, so callers
            // see the interruption rather than a well-formedness error.
            if (e.getException() instanceof InterruptedIOException interrupted) {
                throw interrupted;
            }
            throw new IOException("The XML is not well-formed: " + message, e);
        }
    }

    public static XMLStreamReader reader(InputStream in) throws IOException {
        try {
            // The wrapped reader is returned before any event is read, so a DTD is refused only
            // once the caller's next() reaches it.
            return new Guarded(STAX.createXMLStreamReader(in));
        } catch (XMLStreamException e) {
            throw new IOException("The XML cannot be read: " + e.getMessage(), e);
        }
    }

    public static XMLStreamReader reader(Reader in) throws IOException {
        try {
            return new Guarded(STAX.createXMLStreamReader(in));
        } catch (XMLStreamException e) {
            throw new IOException("The XML cannot be read: " + e.getMessage(), e);
        }
    }

    /** True when the failure, or one of its causes, is the refusal of a DOCTYPE. */
    public static boolean refusedDoctype(IOException failure) {
        // Walks the whole cause chain, so the refusal is found whether it was raised here directly
        // or wrapped by a caller, for example an XMLStreamException from Guarded wrapped in an
        // IOException.
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (DOCTYPE_REFUSED.equals(t.getMessage())) {
                return true;
            }
        }
        return false;
    }

    /** A StAX reader that refuses a DTD event instead of passing it on. */
    private static final class Guarded extends javax.xml.stream.util.StreamReaderDelegate {
        Guarded(XMLStreamReader reader) {
            super(reader);
        }

        @Override
        public int next() throws XMLStreamException {
            int event = super.next();
            // Only events returned through this next() are checked.
            if (event == DTD) {
                throw new XMLStreamException(DOCTYPE_REFUSED);
            }
            return event;
        }
    }
}
