/*
 * Parses PDFs with PDFBox while adding three behaviours: a tolerant mode that accepts a wrong
 * password when streams and strings are unencrypted and relaxes the page-tree check, Brotli
 * decoding of streams as they are parsed, and reuse of one COSObjectKey instance per object number
 * and generation. Keys are interned in an open-addressing table refilled from the xref table
 * whenever its size changes, and both this parser and its object-stream parsers look keys up
 * there. Objects from an object stream are parsed all at once and held per stream until each is
 * asked for.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessStreamCache;
import org.apache.pdfbox.pdfparser.PDFObjectStreamParser;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

final class KeyedPdfParser extends PDFParser {
    /**
     * When true every Brotli stream is decoded on load; otherwise only those
     * BrotliStreams.structural accepts.
     */
    private final boolean allStreams;
    private final boolean tolerant;
    /**
     * Objects already parsed out of each object stream, keyed by stream number; each is removed
     * once handed out.
     */
    private final Map<Long, Map<COSObjectKey, COSBase>> decompressed = new HashMap<>();

    /**
     * Parallel arrays form the key table: a hash and its key share an index, a null key marks a
     * free slot, and the length stays a power of two so a mask wraps the probe.
     */
    private long[] keyHashes = new long[16];
    private COSObjectKey[] keyObjects = new COSObjectKey[16];
    private int keyCount;
    /**
     * Xref size last indexed; -1 makes the first lookup index even an empty table.
     */
    private int indexedEntries = -1;
    /**
     * Set when decryption was skipped because content is in the clear; parse() then strips the
     * encryption.
     */
    private boolean clear;

    KeyedPdfParser(
            RandomAccessRead source,
            String password,
            RandomAccessStreamCache.StreamCacheCreateFunction cacheFactory,
            boolean allStreams,
            boolean tolerant)
            throws IOException {
        super(source, password, null, null, cacheFactory);
        this.allStreams = allStreams;
        this.tolerant = tolerant;
    }

    @Override
    protected void prepareDecryption() throws IOException {
        try {
            super.prepareDecryption();
        } catch (InvalidPasswordException bad) {
            // Only a Standard handler of V 4 or above whose stream and string filters are Identity
            // or absent qualifies; the security handler is dropped so nothing is decrypted.
            if (tolerant && contentInTheClear(document.getEncryptionDictionary())) {
                securityHandler = null;
                clear = true;
            } else {
                throw bad;
            }
        }
    }

    @Override
    protected void checkPages(COSDictionary root) throws IOException {
        if (tolerant) {
            // In tolerant mode the only check is that Pages resolves to a dictionary.
            if (root.getCOSDictionary(COSName.PAGES) == null) {
                throw new IOException("Page tree root must be a dictionary");
            }
        } else {
            super.checkPages(root);
        }
    }

    @Override
    public PDDocument parse() throws IOException {
        PDDocument doc = super.parse();
        if (clear) {
            // Removes the encryption dictionary and trailer Encrypt entry and marks all security
            // removed; the embedded-file name tree is dropped too.
            document.setEncryptionDictionary(null);
            document.getTrailer().removeItem(COSName.ENCRYPT);
            doc.setAllSecurityToBeRemoved(true);
            if (doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.NAMES)
                    instanceof COSDictionary names) {
                names.removeItem(COSName.EMBEDDED_FILES);
            }
        }
        return doc;
    }

    static boolean contentInTheClear(COSDictionary encryption) {
        if (encryption == null
                || !COSName.getPDFName("Standard")
                        .equals(encryption.getCOSName(COSName.FILTER))
                || encryption.getInt(COSName.V, 0) < 4) {
            return false;
        }
        for (COSName key : new COSName[] {COSName.STM_F, COSName.STR_F}) {
            COSName filter = encryption.getCOSName(key);
            if (filter != null && !COSName.IDENTITY.equals(filter)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected COSStream parseCOSStream(COSDictionary dic) throws IOException {
        COSStream stream = super.parseCOSStream(dic);
        // Cross-reference streams using Brotli are decoded as soon as they are parsed, whatever
        // allStreams says.
        if (COSName.XREF.equals(dic.getItem(COSName.TYPE)) && BrotliStreams.uses(stream)) {
            decodeBrotli(stream);
        }
        return stream;
    }

    @Override
    protected synchronized COSBase parseObjectDynamically(
            COSObjectKey objKey, boolean requireExistingNotCompressedObj) throws IOException {
        COSBase object = super.parseObjectDynamically(objKey, requireExistingNotCompressedObj);
        if (object instanceof COSStream stream
                && BrotliStreams.uses(stream)
                && (allStreams || BrotliStreams.structural(stream))) {
            decodeBrotli(stream);
        }
        return object;
    }

    private void decodeBrotli(COSStream stream) throws IOException {
        // The position is restored in finally, even if decoding throws, so parsing resumes where
        // it was.
        long at = source.getPosition();
        try {
            BrotliStreams.decode(stream, document);
        } finally {
            source.seek(at);
        }
    }

    protected COSObjectKey getObjectKey(long num, int gen) {
        return key(document, num, gen);
    }

    private COSObjectKey key(COSDocument doc, long num, int gen) {
        // A null document indexes an empty map. Keys are only added, never removed.
        Map<COSObjectKey, Long> xref = doc == null ? Map.of() : doc.getXrefTable();
        if (xref.size() != indexedEntries) {
            for (COSObjectKey k : xref.keySet()) {
                addKey(k);
            }
            indexedEntries = xref.size();
        }
        COSObjectKey found = findKey(COSObjectKey.computeInternalHash(num, gen));
        // With no match a fresh key is built and not added to the table.
        return found != null ? found : new COSObjectKey(num, gen);
    }

    private COSObjectKey findKey(long hash) {
        int mask = keyObjects.length - 1;
        for (int i = slot(hash, mask); keyObjects[i] != null; i = (i + 1) & mask) {
            if (keyHashes[i] == hash) {
                return keyObjects[i];
            }
        }
        return null;
    }

    private void addKey(COSObjectKey key) {
        // Grows before load passes two thirds: with 16 slots and 10 keys, 11 * 3 = 33 > 32, so the
        // table doubles to 32 and every key is reinserted.
        if ((keyCount + 1) * 3L > keyObjects.length * 2L) {
            long[] oldHashes = keyHashes;
            COSObjectKey[] oldObjects = keyObjects;
            keyHashes = new long[oldObjects.length * 2];
            keyObjects = new COSObjectKey[oldObjects.length * 2];
            keyCount = 0;
            for (int i = 0; i < oldObjects.length; i++) {
                if (oldObjects[i] != null) {
                    insert(oldHashes[i], oldObjects[i]);
                }
            }
        }
        insert(key.getInternalHash(), key);
    }

    private void insert(long hash, COSObjectKey key) {
        int mask = keyObjects.length - 1;
        int i = slot(hash, mask);
        while (keyObjects[i] != null) {
            // A hash already present is not stored again, so the first key seen for a number and
            // generation is the one handed out.
            if (keyHashes[i] == hash) {
                return;
            }
            i = (i + 1) & mask;
        }
        keyHashes[i] = hash;
        keyObjects[i] = key;
        keyCount++;
    }

    private static int slot(long hash, int mask) {
        long h = hash * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32)) & mask;
    }

    protected COSBase parseObjectStreamObject(long objstmObjNr, COSObjectKey key)
            throws IOException {
        // A stream parsed once answers later requests from this map without reparsing.
        Map<COSObjectKey, COSBase> parsed = decompressed.computeIfAbsent(objstmObjNr, n -> new HashMap<>());
        COSBase object = parsed.remove(key);
        if (object != null) {
            return object;
        }
        COSDocument doc = document;
        // The object stream itself is looked up as generation 0.
        if (doc.getObjectFromPool(key(doc, objstmObjNr, 0)).getObject()
                instanceof COSStream stream) {
            try {
                Map<COSObjectKey, COSBase> all = new Stream(stream, doc).parseAllObjects();
                object = all.remove(key);
                // putIfAbsent keeps any object still waiting from an earlier parse.
                all.forEach(parsed::putIfAbsent);
            } catch (IOException e) {
                // In lenient mode a failing object stream yields null instead of an exception.
                if (!isLenient()) {
                    throw e;
                }
            }
        }
        return object;
    }

    /**
     * Object-stream parser that takes keys from the enclosing parser's table for the document it
     * was given.
     */
    private final class Stream extends PDFObjectStreamParser {
        private final COSDocument owner;

        Stream(COSStream stream, COSDocument owner) throws IOException {
            super(stream, owner);
            this.owner = owner;
        }

        protected COSObjectKey getObjectKey(long num, int gen) {
            return KeyedPdfParser.this.key(owner, num, gen);
        }
    }
}
