/*
 * Re-encrypts strings and streams with a PDF's Standard security handler, using the file key that
 * PDFBox derives from the reader's password. of checks the source encryption dictionary, rejects
 * layouts the writer cannot reproduce and prepares the handler. After that, string and encrypt
 * cipher whole values, while the encrypting streams cipher data as it is written. Each object gets
 * its own key, built from the file key and the object number, and is run through RC4 or AES-CBC.
 * encryptedLength predicts how many bytes those paths produce. Under an Identity stream filter,
 * string and encrypt return their input unchanged, and encrypts(boolean) reports false.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;

/**
 * The details of a PDF's Standard security handler that the optimizer writes by hand: the decrypted
 * key, the algorithm (RC4 or AES) and whether metadata is encrypted. Only the Standard filter
 * is handled, with every part of the file encrypted by the same method.
 */
final class Encryption {

    /** The salt appended to the key of every AES-encrypted object. */
    private static final byte[] AES_SALT = {
        (byte) 0x73, (byte) 0x41, (byte) 0x6C, (byte) 0x54
    };

    /** One generator for the per-stream AES initialization vectors. */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The initialized standard handler, which holds the file key. */
    private final SecurityHandler<ProtectionPolicy> handler;

    /** True when the source encrypts its metadata streams too. */
    private final boolean metadata;

    /** True when the crypt filters name Identity for streams, so nothing is encrypted. */
    private final boolean identity;

    /** The source's encryption dictionary. */
    final COSDictionary dictionary;

    private Encryption(SecurityHandler<ProtectionPolicy> handler, boolean metadata,
                       COSDictionary dictionary) {
        this.handler = handler;
        this.metadata = metadata;
        this.dictionary = dictionary;
        // Identity is read from StmF alone, and only when a CF dictionary exists. Because of()
        // rejects files whose StrF differs from StmF, strings of such a file are left unencrypted
        // as well.
        this.identity = dictionary.getCOSDictionary(COSName.CF) != null
                && COSName.IDENTITY.getName().equals(
                        dictionary.getNameAsString(COSName.STM_F, ""));
    }

    /**
     * Reads the encryption of a source document from its trailer, or returns null for an open one.
     *
     * @throws IOException if the document is encrypted by a scheme the writer cannot represent
     */
    static Encryption of(PDDocument document, String password) throws IOException {
        // Callers get null for an open document and must treat it as no encryption.
        if (!document.isEncrypted()) {
            return null;
        }
        PDEncryption source =
                new PDEncryption(document.getDocument().getEncryptionDictionary());
        // Only versions 1, 2, 4 and 5 of the Standard filter pass. Version 3 and any other filter
        // name are refused before any key is derived.
        int version = source.getVersion();
        if ((version != 1 && version != 2 && version != 4 && version != 5)
                || !"Standard".equals(source.getFilter())) {
            throw new IOException(
                    "The PDF uses an encryption this optimizer does not write (V " + version + ")");
        }
        // Crypt filters are mixed when EFF is present and names a different filter than StmF, or
        // when StmF and StrF differ, with each missing one counted as StdCF. For example, StmF
        // StdCF with StrF Identity is rejected, and so is a file with only StrF set to Identity.
        boolean mixed =
                source.getCOSObject().getCOSDictionary(COSName.CF) != null
                        && ((source.getCOSObject().containsKey(COSName.getPDFName("EFF"))
                                        && !source.getCOSObject()
                                                .getNameAsString(COSName.getPDFName("EFF"), "")
                                                .equals(source.getCOSObject()
                                                        .getNameAsString(COSName.STM_F, "")))
                                || !source.getCOSObject()
                                        .getNameAsString(COSName.STM_F, "StdCF")
                                        .equals(
                                                source.getCOSObject()
                                                        .getNameAsString(COSName.STR_F, "StdCF")));
        if (mixed) {
            throw new IOException(
                    "The PDF encrypts its strings, streams or attachments differently,"
                            + " which this optimizer does not write");
        }
        // Preparing the handler derives the file key from the password and the document ID. A null
        // password becomes the empty string, so files without a user password still open.
        SecurityHandler handler = source.getSecurityHandler();
        handler.prepareForDecryption(
                source,
                document.getDocument().getDocumentID(),
                new StandardDecryptionMaterial(password == null ? "" : password));
        return new Encryption(handler, source.isEncryptMetaData(), source.getCOSObject());
    }

    /**
     * True when the stream's filter chain names a Crypt filter; when the chain cannot be read, true
     * whenever any filter is present.
     */
    static boolean usesCryptFilter(COSStream stream) {
        List<COSName> chain = new ArrayList<>();
        // When Recoder.chain reports that the chain cannot be read, any Filter entry at all is
        // taken as a possible Crypt filter.
        if (!Recoder.chain(stream, chain, new ArrayList<>())) {
            return stream.getItem(COSName.FILTER) != null;
        }
        return chain.contains(COSName.CRYPT);
    }

    /** A dictionary string, as written: encrypted, or the source bytes verbatim under identity. */
    byte[] string(byte[] value, int object) {
        try {
            // The IOException is rethrown unchecked so that callers which do not declare
            // IOException can use this method.
            return identity ? value : encrypt(value, object);
        } catch (IOException e) {
            throw new IllegalStateException("A string could not be encrypted", e);
        }
    }

    /** True unless the stream is metadata that the source leaves unencrypted. */
    boolean encrypts(COSStream stream) {
        // Only a Type of Metadata can exempt a stream. This check does not consult the identity
        // flag, unlike encrypts(boolean).
        return metadata || !COSName.METADATA.equals(stream.getCOSName(COSName.TYPE));
    }

    /** True when stream data, metadata if the flag says so, must be encrypted. */
    boolean encrypts(boolean metadataStream) {
        // For example, identity false, metadata false and a metadata stream give false, while an
        // ordinary stream gives true.
        return !identity && (metadata || !metadataStream);
    }

    /** A ciphered copy of a string, with the per-object key and the AES frame. */
    byte[] encrypt(byte[] value, int object) throws IOException {
        if (identity) {
            return value;
        }
        // The buffer size comes from encryptedLength, capped so that the int cast cannot overflow.
        int size = (int) Math.min(0x7FFFFFEFL, encryptedLength(value.length));
        Bytes out = new Bytes(size);
        // Closing the cipher stream runs doFinal, so the last AES block and its padding reach out
        // before toByteArray reads it.
        try (OutputStream encrypted = encrypting(out, object)) {
            encrypted.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** The encrypted size of data: with AES the IV and the padded blocks, with RC4 the same length. */
    long encryptedLength(long dataSize) {
        // AES always adds at least one padding block. For example, 20 bytes give 16 + 2 × 16 = 48,
        // and exactly 16 bytes also give 48. RC4 keeps the length unchanged.
        return handler.isAES() ? 16 + (dataSize / 16 + 1) * 16 : dataSize;
    }

    /** A stream around the ciphered destination; for AES a random initialization vector is written first. */
    OutputStream encrypting(OutputStream out, int object) throws IOException {
        // With RC4 the vector stays all zero, and the three-argument overload ignores it.
        byte[] iv = new byte[16];
        if (handler.isAES()) {
            RANDOM.nextBytes(iv);
        }
        return encrypting(out, object, iv);
    }

    /** A stream around the ciphered destination; for AES the given initialization vector is written first. */
    OutputStream encrypting(OutputStream out, int object, byte[] iv) throws IOException {
        byte[] key = handler.getEncryptionKey();
        Cipher cipher;
        try {
            if (handler.isAES()) {
                // A 32-byte file key is used directly for every object. Shorter AES keys are
                // derived per object with the salt.
                byte[] objectKey = key.length == 32 ? key : objectKey(key, object, true);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(objectKey, "AES"),
                        new IvParameterSpec(iv));
                // The vector goes out in clear ahead of the ciphertext, which accounts for the 16
                // leading bytes counted in encryptedLength.
                out.write(iv);
            } else {
                cipher = Cipher.getInstance("ARCFOUR");
                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(objectKey(key, object, false), "ARCFOUR"));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("A stream could not be encrypted", e);
        }
        // Closing this stream writes the final cipher block but leaves out open for the caller.
        return new OutputStream() {

            private boolean closed;

            private byte[] buffer = new byte[0];

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int offset, int length) throws IOException {
                // The scratch buffer only grows and is reused between writes. With AES, update may
                // return fewer bytes than it was given, because a partial block is held back until
                // the next write or doFinal.
                int size = cipher.getOutputSize(length);
                if (buffer.length < size) {
                    buffer = new byte[size];
                }
                try {
                    out.write(buffer, 0, cipher.update(b, offset, length, buffer));
                } catch (GeneralSecurityException e) {
                    throw new IOException("A stream could not be encrypted", e);
                }
            }

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                // The flag is set before doFinal runs, so a second close does nothing even if the
                // first one failed.
                closed = true;
                try {
                    out.write(cipher.doFinal());
                } catch (GeneralSecurityException e) {
                    throw new IOException("A stream could not be encrypted", e);
                }
            }
        };
    }

    /** The key of one object: MD5 of the file key and the object number bytes, plus the salt for AES. */
    private static byte[] objectKey(byte[] key, int object, boolean aes) {
        // The digest input is the file key, then the three low bytes of the object number with the
        // lowest first, then two bytes left zero.
        byte[] material = new byte[key.length + 5];
        System.arraycopy(key, 0, material, 0, key.length);
        material[key.length] = (byte) object;
        material[key.length + 1] = (byte) (object >> 8);
        material[key.length + 2] = (byte) (object >> 16);
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        md5.update(material);
        if (aes) {
            md5.update(AES_SALT);
        }
        // The object key keeps min(key length + 5, 16) bytes of the digest. A 5-byte file key
        // gives a 10-byte object key, and a 16-byte key gives 16.
        return Arrays.copyOf(md5.digest(), Math.min(material.length, 16));
    }
}
