/*
 * Decides whether an OpenDocument package is encrypted and decrypts its encrypted parts with the
 * given password. read() parses the manifest into one Sealed entry per encrypted path, refusing a
 * missing password, unsupported parameters or too much Argon2id work before any part is touched.
 * open() and unwrap() then try each candidate start key, beginning with the one that last worked.
 * The key for that candidate is derived once and cached, the cipher is run, the result is checked
 * by padding, GCM tag or manifest checksum, and the raw deflate stream is inflated. The start-key
 * cache, key cache, preferred index and PBKDF2 budget are mutable state that all calls on one
 * reader share. declared() is static and only estimates cost, without a password.
 */
package stirling.software.officeconvert.topdf.odf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.crypt.Argon2id;
import stirling.software.officeconvert.topdf.crypt.OpenOfficeSha1;
import stirling.software.officeconvert.topdf.crypt.Passwords;
import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.SecureXml;

/**
 * Reads and opens an OpenDocument package's encryption (manifest:encryption-data), given the
 * matching password.
 *
 * <p>Two modes, told apart by whether the part carries its own encryption data:
 *
 * <ul>
 *   <li><b>Per part</b>: each part is stored deflated and encrypted with AES/CBC, AES/GCM or
 *       Blowfish-CFB, its key derived from the entry's parameters.</li>
 *   <li><b>Whole package</b>: the encrypted {@code encrypted-package} part holds the nested
 *       package, encrypted once as a whole.</li>
 * </ul>
 *
 * <p>Start-key candidates are cached per digest algorithm, derived keys per parameter set, and
 * a start key that proved right is tried first for every later part.
 */
final class OdfEncryption {

    /**
     * Namespace of every manifest element and attribute read here; Argon2 parameters alone are
     * looked up in another namespace first.
     */
    private static final String NS_MANIFEST = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

    /**
     * Argon2 parameters may be written in this namespace; argon() prefers it over the manifest
     * namespace.
     */
    private static final String NS_LOEXT =
            "urn:org:documentfoundation:names:experimental:office:xmlns:loext:1.0";

    /** Manifest path of the whole-package part. */
    static final String WHOLE_PACKAGE = "encrypted-package";

    /** Upper bound on a declared PBKDF2 iteration count. */
    static final int MAX_ITERATIONS = 10 * 1_000_000;

    /** Total PBKDF2 iteration budget per reader. */
    static final long MAX_TOTAL_ITERATIONS = 10L * MAX_ITERATIONS;

    /**
     * Upper bounds on a declared Argon2id derivation. The memory is allocated before a wrong
     * password can be detected, so the declared cost must be bounded.
     */
    static final int MAX_ARGON2_KIB = 256 * 1024;

    /**
     * sealed() checks passes and lanes against these bounds and requires at least 8 KiB of memory
     * per lane.
     */
    static final int MAX_ARGON2_PASSES = 64;
    static final int MAX_ARGON2_LANES = 64;

    /** Total Argon2id work budget per reader, in kibibytes x passes. */
    static final long MAX_TOTAL_ARGON2 = 64L * MAX_ARGON2_KIB;

    /** Why a declared encryption is refused. */
    private static final String TOO_MUCH_STRETCHING = "The document's encryption asks for more "
            + "key stretching than allowed, so it was not opened";

    /**
     * Used for unrecognized algorithm names, missing elements or bad key sizes, and to wrap a
     * digest or cipher the runtime lacks.
     */
    private static final String UNSUPPORTED = "The document uses an encryption that is not supported";

    /** manifest:full-path of each encrypted part, mapped to its encryption parameters. */
    private final Map<String, Sealed> sealed;

    /**
     * Never null once read() builds a reader; an empty string is accepted and hashed like any
     * other password.
     */
    private final String password;

    /** Work a manifest declares: plain bytes of the listed encrypted parts, and the largest
     * Argon2id arena, in bytes, that a derivation allocates. */
    record Cost(long plainBytes, long argon2Bytes) {}

    /** A part's manifest entry: the algorithm it is sealed with, its IV, the password-hashing
     *  parameters, and the recorded checksum used to validate a probe. */
    private record Sealed(
            String cipher,
            byte[] iv,
            String startKey,
            String derivation,
            byte[] salt,
            int iterations,
            int keyBytes,
            int argonPasses,
            int argonKiB,
            int argonLanes,
            String checksumDigest,
            byte[] checksum,
            long size) {

        /**
         * The salt is wrapped in a ByteBuffer because a byte[] record component compares by
         * identity, while ByteBuffer equality compares content, so parts that share a salt and
         * parameters map to one cache entry.
         */
        Derivation derivation(int startKeyIndex) {
            return new Derivation(
                    startKey,
                    startKeyIndex,
                    derivation,
                    ByteBuffer.wrap(salt),
                    iterations,
                    keyBytes,
                    argonPasses,
                    argonKiB,
                    argonLanes);
        }
    }

    /** Key derivation cache key, naming the start key by its digest and candidate index. */
    private record Derivation(
            String startKey,
            int startKeyIndex,
            String derivation,
            ByteBuffer salt,
            int iterations,
            int keyBytes,
            int argonPasses,
            int argonKiB,
            int argonLanes) {}

    /** PBKDF2 iterations this reader may still spend. */
    private long iterationsLeft = MAX_TOTAL_ITERATIONS;

    /**
     * Index into a start-key list; lists for different digests can differ in length, so decrypt()
     * reduces it modulo the list size, e.g. preferred 2 with a one-entry SHA-256 list gives index
     * 0.
     */
    private int preferred;

    /**
     * Keyed by the Java digest name ("SHA-1", "SHA-256" or "SHA-512") and filled lazily by
     * startKeys().
     */
    private final Map<String, List<byte[]>> startKeys = new HashMap<>();
    /**
     * Holds derived keys, so a second part with the same derivation costs no PBKDF2 budget and no
     * Argon2id run.
     */
    private final Map<Derivation, byte[]> keys = new HashMap<>();

    private OdfEncryption(Map<String, Sealed> sealed, String password) {
        this.sealed = sealed;
        this.password = password;
    }

    /**
     * Reads the {@code META-INF/manifest.xml} of a (sub)package. Returns null when no part of
     * it is encrypted. Throws {@link Passwords.Refused} when the package is encrypted and no
     * password was given, and an {@link IOException} when what is described is an encryption
     * this converter cannot open.
     */
    static OdfEncryption read(byte[] manifest, String password) throws IOException {
        // This cheap text test skips XML parsing for manifests without encryption; a manifest that
        // only mentions the word elsewhere is caught by the empty-entries check below.
        if (manifest == null
                || !new String(manifest, StandardCharsets.UTF_8).contains("encryption-data")) {
            return null;
        }
        Element root = SecureXml.parse(new ByteArrayInputStream(manifest)).getDocumentElement();
        var entries = new HashMap<String, Element>();
        // Only file-entry elements that have both an encryption-data child and a full-path
        // attribute are kept.
        for (Element file : Dom.kids(root, NS_MANIFEST, "file-entry")) {
            String path = Dom.attr(file, NS_MANIFEST, "full-path");
            if (Dom.kid(file, NS_MANIFEST, "encryption-data") != null && path != null) {
                // Backslashes become slashes and leading slashes are stripped, e.g. "\content.xml"
                // becomes "/content.xml" and then "content.xml"; for duplicate normalized paths,
                // the first entry wins.
                entries.putIfAbsent(path.replace('\\', '/').replaceFirst("^/+", ""), file);
            }
        }
        if (entries.isEmpty()) {
            return null;
        }
        // The password is demanded only after encrypted entries are found, so an unencrypted
        // package opens with a null password.
        if (password == null) {
            throw new Passwords.Refused(
                    "The document is password protected; remove the password and try again", null);
        }
        var sealed = new HashMap<String, Sealed>();
        for (var entry : entries.entrySet()) {
            // sealed() throws for any unsupported or over-limit entry, so one such entry refuses
            // the whole package.
            sealed.put(entry.getKey(), sealed(entry.getValue(), Dom.kid(entry.getValue(), NS_MANIFEST, "encryption-data")));
        }
        var encryption = new OdfEncryption(sealed, password);
        // Refuse an excessive total Argon2id cost before any part is read.
        encryption.checkArgon2();
        return encryption;
    }

    /** Sums the Argon2id work of every distinct derivation against {@link #MAX_TOTAL_ARGON2}. */
    private void checkArgon2() throws IOException {
        // Each distinct derivation is counted once, matching the key cache that derives it once.
        Set<Derivation> seen = new HashSet<>();
        long total = 0;
        for (Sealed s : sealed.values()) {
            if (!s.derivation().equals("argon2id")) continue;
            // Each candidate start key is its own derivation. A part with 64 passes and 262144 KiB
            // reaches exactly 16,777,216, which passes, while a second candidate pushes the total
            // over the limit. Calling startKeys() here also fills the start-key cache early.
            int candidates = startKeys(s.startKey()).size();
            for (int i = 0; i < candidates; i++) {
                if (seen.add(s.derivation(i))) {
                    total += (long) s.argonPasses() * s.argonKiB();
                    if (total > MAX_TOTAL_ARGON2) {
                        throw new IOException(TOO_MUCH_STRETCHING);
                    }
                }
            }
        }
    }

    /**
     * Reports the work a manifest declares, before anything is opened: the declared sizes of
     * the given encrypted parts and the largest declared Argon2id memory.
     */
    static Cost declared(byte[] manifest, List<String> encryptedPaths) {
        // Both sums run over all file entries; a malformed manifest resets them to zero through
        // the catch below.
        long plain = 0, argon2 = 0;
        if (manifest != null && new String(manifest, StandardCharsets.UTF_8).contains("encryption-data")) {
            try {
                for (Element file : Dom.kids(SecureXml.parse(new ByteArrayInputStream(manifest)).getDocumentElement(),
                        NS_MANIFEST, "file-entry")) {
                    Element data = Dom.kid(file, NS_MANIFEST, "encryption-data");
                    if (data == null) continue;
                    // Paths are matched against full-path exactly as written, without the
                    // normalization read() applies.
                    if (encryptedPaths.contains(Dom.attr(file, NS_MANIFEST, "full-path"))) {
                        // Negative or malformed sizes count as zero.
                        plain += Math.max(0, number(Dom.attr(file, NS_MANIFEST, "size"), 0));
                    }
                    // Argon2 memory is taken from every entry with a key-derivation, whatever its
                    // name or listing. For example, "65536" gives 67,108,864 bytes, "1000000" is
                    // clamped to 262144 and gives 268,435,456 bytes, and a malformed value becomes
                    // Long.MIN_VALUE and then 0.
                    Element derivation = Dom.kid(data, NS_MANIFEST, "key-derivation");
                    // Clamped to 0..MAX_ARGON2_KIB before converting kibibytes to bytes.
                    argon2 = Math.max(argon2, Math.min(
                            Math.max(0, derivation == null ? 0 : number(argon(derivation, "argon2-memory"), 0)),
                            MAX_ARGON2_KIB) << 10);
                }
            } catch (IOException | RuntimeException parsingAside) {
                // A manifest that cannot be parsed declares no cost here.
                return new Cost(0, 0);
            }
        }
        return new Cost(plain, argon2);
    }

    /**
     * Looks up the normalized path form read() stored, so callers must pass paths without leading
     * slashes or backslashes.
     */
    boolean sealed(String path) {
        return sealed.containsKey(path);
    }

    boolean wholePackage() {
        return sealed.containsKey(WHOLE_PACKAGE);
    }

    /** The declared uncompressed size of an encrypted part, -1 when unknown. */
    long size(String path) {
        // An unlisted path and a listed part without a size attribute both give -1; a malformed
        // size gives Long.MIN_VALUE.
        Sealed s = sealed.get(path);
        return s == null ? -1 : s.size();
    }

    /** Opens an encrypted part: decrypts it and inflates the raw deflate stream. */
    InputStream open(String path, byte[] bytes) throws IOException {
        // Precondition: sealed(path) is true; the entry supplies the cipher, IV and key
        // parameters.
        Sealed s = sealed.get(path);
        byte[] plain = decrypt(s, bytes);
        // nowrap is true: the decrypted bytes are a raw deflate stream with no zlib header or
        // trailer.
        var inflater = new Inflater(true);
        // InflaterInputStream does not end an Inflater it was handed, so close() ends it to
        // release its native memory.
        return new InflaterInputStream(new ByteArrayInputStream(plain), inflater, 65536) {
            @Override
            public void close() throws IOException {
                super.close();
                inflater.end();
            }
        };
    }

    /** Opens and decrypts the whole-package part, with the size cap applied. */
    void unwrap(byte[] bytes, java.io.OutputStream out, long cap) throws IOException {
        // Requires wholePackage(); the stream is closed, and its inflater ended, even when the cap
        // is exceeded.
        try (InputStream in = open(WHOLE_PACKAGE, bytes)) {
            var buffer = new byte[65536];
            long total = 0;
            for (int read; (read = in.read(buffer)) > 0; ) {
                // Interruption is checked once per chunk of up to 64 KiB.
                OfficeZip.checkNotInterrupted();
                total += read;
                // The cap is tested before writing, so at most cap bytes reach out; a cap of 100
                // MiB is reported as "over 100 MB" via cap >> 20.
                if (total > cap) {
                    throw new OfficeZip.Oversized(
                            "The document is too large: over " + (cap >> 20) + " MB uncompressed");
                }
                out.write(buffer, 0, read);
            }
        }
    }

    private byte[] decrypt(Sealed sealed, byte[] encrypted) throws IOException {
        // One to three candidate start keys, depending on the digest and the password's bytes.
        var startKeys = startKeys(sealed.startKey());
        for (int offset = 0; offset < startKeys.size(); offset++) {
            // The search rotates from the preferred index, e.g. with three candidates and
            // preferred 1 the order is 1, 2, 0.
            int which = (offset + preferred) % startKeys.size();
            byte[] key = key(sealed, which, startKeys.get(which));
            // A null result means this key failed its check; an IOException for damaged data
            // propagates at once instead of trying the next candidate.
            byte[] plain = decrypt(sealed, encrypted, key);
            if (plain != null) {
                // Later parts try this candidate first, which usually avoids derivations for the
                // other candidates.
                preferred = which;
                return plain;
            }
        }
        // Reached only when every candidate key failed its check.
        throw new Passwords.Refused("The password given for the document is not correct", null);
    }

    /** The key for one candidate start key, derived once per distinct parameter set and cached. */
    private byte[] key(Sealed sealed, int startKeyIndex, byte[] startKey) throws IOException {
        // The cache lookup comes first, so the PBKDF2 budget is charged only on a miss.
        var derivation = sealed.derivation(startKeyIndex);
        var key = keys.get(derivation);
        if (key == null) {
            // Argon2id cost was bounded in read(); PBKDF2 cost is charged inside pbkdf2().
            key = sealed.derivation().equals("argon2id")
                    ? Argon2id.hash(startKey, sealed.salt(), sealed.argonPasses(),
                            sealed.argonKiB(), sealed.argonLanes(), sealed.keyBytes())
                    : pbkdf2(startKey, sealed.salt(), sealed.iterations(), sealed.keyBytes());
            keys.put(derivation, key);
        }
        return key;
    }

    /**
     * Each digest's candidate list is built once; its order fixes the indices used in Derivation
     * keys and in preferred.
     */
    private List<byte[]> startKeys(String digest) throws IOException {
        var keys = startKeys.get(digest);
        if (keys == null) {
            keys = derivedStartKeys(digest);
            startKeys.put(digest, keys);
        }
        return keys;
    }

    /**
     * The plausible start-key forms of the password for a digest algorithm: the digest of its
     * UTF-8 bytes, and for SHA-1 also OpenOffice's own SHA-1 variant and the digest of its
     * windows-1252 bytes. Wrong forms produce a wrong key, which the decryption checks reject.
     */
    private List<byte[]> derivedStartKeys(String digest) throws IOException {
        byte[] utf8 = password.getBytes(StandardCharsets.UTF_8);
        var keys = new ArrayList<byte[]>();
        try {
            // Index 0 is always the digest of the UTF-8 bytes.
            keys.add(MessageDigest.getInstance(digest).digest(utf8));
            if (digest.equals("SHA-1")) {
                // Added only when OpenOfficeSha1 returns a digest.
                byte[] flawed = OpenOfficeSha1.digest(utf8);
                if (flawed != null) keys.add(flawed);
                // Added only when the windows-1252 bytes differ, e.g. an ASCII password encodes
                // the same way and yields no duplicate candidate, while "é" is two UTF-8 bytes but
                // one windows-1252 byte.
                byte[] latin1 = password.getBytes(WINDOWS_1252);
                if (!Arrays.equals(latin1, utf8)) {
                    keys.add(MessageDigest.getInstance(digest).digest(latin1));
                }
            }
            return keys;
        } catch (java.security.GeneralSecurityException cannotHappen) {
            // digest() only yields SHA-1, SHA-256 or SHA-512, so this catch is not expected to
            // run.
            throw new IOException(UNSUPPORTED, cannotHappen);
        }
    }

    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    /** Null when the key does not open the part (a wrong password); the tag check already
     * rejects wrong keys of the GCM mode. */
    private static byte[] decrypt(Sealed sealed, byte[] encrypted, byte[] key) throws IOException {
        try {
            // The cipher value is one of three strings produced by cipher(String); the default
            // branch is Blowfish/CFB.
            byte[] plain = switch (sealed.cipher()) {
                // CBC ciphertext must be whole 16-byte blocks; padding is removed by unpad(),
                // whose null for invalid padding counts as a wrong key.
                case "AES/CBC" -> unpad(cipher("AES/CBC/NoPadding", "AES", key, new IvParameterSpec(sealed.iv()), encrypted, 16));
                // GCM uses a 128-bit tag over a part that may begin with a copy of the IV; a wrong
                // key fails the tag check.
                case "AES/GCM" -> cipher("AES/GCM/NoPadding", "AES", key, new GCMParameterSpec(128, sealed.iv()), withoutIv(encrypted, sealed.iv()), 1);
                // CFB accepts any length and has no integrity check, so here only the manifest
                // checksum can reject a key.
                default -> cipher("Blowfish/CFB/NoPadding", "Blowfish", key, new IvParameterSpec(sealed.iv()), encrypted, 1);
            };
            // Only unpad() can produce null here.
            if (plain == null) return null;
            // When the manifest records a checksum of the first kilobyte, it must match.
            return sealed.checksumDigest() == null || sealed.checksum() == null
                    || checksumMatches(sealed, plain) ? plain : null;
        } catch (javax.crypto.AEADBadTagException wrongKey) {
            // A failed GCM tag counts as a wrong password, so the next candidate is tried.
            return null;
        } catch (java.security.GeneralSecurityException cannotHappen) {
            // Other cipher failures, such as an unusable IV length, count as damage and stop the
            // candidate search.
            throw new IOException("The document is damaged: an encrypted part could not be read", cannotHappen);
        }
    }

    private static boolean checksumMatches(Sealed sealed, byte[] plain) throws IOException {
        // The checksum covers the first 1024 bytes of the decrypted but still compressed data, or
        // all of it when shorter.
        byte[] prefix = Arrays.copyOf(plain, Math.min(1024, plain.length));
        try {
            if (java.security.MessageDigest.isEqual(
                    java.security.MessageDigest.getInstance(sealed.checksumDigest()).digest(prefix),
                    sealed.checksum())) {
                return true;
            }
        } catch (java.security.GeneralSecurityException cannotHappen) {
            throw new IOException(UNSUPPORTED, cannotHappen);
        }
        // A SHA-1 checksum may also have been made with OpenOffice's own SHA-1 variant.
        byte[] flawed = sealed.checksumDigest().equals("SHA-1") ? OpenOfficeSha1.digest(prefix) : null;
        return flawed != null && java.security.MessageDigest.isEqual(flawed, sealed.checksum());
    }

    // Decrypts with the given transformation; ciphertext that is not whole blocks is refused
    // as damaged.
    private static byte[] cipher(String transformation, String algorithm, byte[] key,
            java.security.spec.AlgorithmParameterSpec spec, byte[] encrypted, int block)
            throws java.security.GeneralSecurityException, IOException {
        // With block 16, a 40-byte CBC part leaves remainder 8 and is refused; GCM and CFB pass
        // block 1 and are never refused here.
        if (encrypted.length % block != 0) {
            throw new IOException("The document is damaged: an encrypted part is cut short");
        }
        var cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), spec);
        return cipher.doFinal(encrypted);
    }

    /** Drops a copy of the IV from the start of the part, when the part begins with one. */
    private static byte[] withoutIv(byte[] part, byte[] iv) {
        // Bytes are stripped only when the first iv.length bytes equal the IV exactly; otherwise
        // the part is used as given.
        return part.length >= iv.length && Arrays.equals(part, 0, iv.length, iv, 0, iv.length)
                ? Arrays.copyOfRange(part, iv.length, part.length)
                : part;
    }

    private static byte[] unpad(byte[] plain) {
        // Empty input is returned unchanged and left to the checksum check.
        if (plain.length == 0) return plain;
        // Only the last byte is examined; e.g. 0x04 on 32 bytes leaves 28, while 0x00 or 0x11
        // gives null.
        int padding = plain[plain.length - 1] & 0xff;
        return padding < 1 || padding > 16 || padding > plain.length ? null
                : Arrays.copyOf(plain, plain.length - padding);
    }

    /** PBKDF2-HMAC-SHA1. */
    private byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int keyBytes) throws IOException {
        // Iterations are charged against this reader's budget.
        if (iterations > this.iterationsLeft) {
            throw new IOException(TOO_MUCH_STRETCHING);
        }
        // The budget is 100,000,000 per reader, e.g. ten uncached derivations of 10,000,000
        // iterations each use it all.
        this.iterationsLeft -= iterations;
        try {
            var hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(password, "HmacSHA1"));
            // 20 bytes for SHA-1.
            int hashBytes = hmac.getMacLength();
            var result = new byte[keyBytes];
            // Each block adds one hash length, e.g. a 32-byte key needs blocks 1 and 2, and only
            // 12 bytes of block 2 are kept.
            for (int block = 1, offset = 0; offset < keyBytes; block++, offset += hashBytes) {
                hmac.update(salt);
                // The first round MACs the salt followed by the block number as four big-endian
                // bytes.
                byte[] u = hmac.doFinal(new byte[] {
                    (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
                byte[] t = u.clone();
                for (int i = 1; i < iterations; i++) {
                    // Interruption is polled every 4096 iterations, so a long derivation can be
                    // cancelled.
                    if ((i & 0xFFF) == 0 && Thread.currentThread().isInterrupted()) {
                        throw new java.io.InterruptedIOException("Conversion interrupted");
                    }
                    u = hmac.doFinal(u);
                    // Each round's output is XORed into the block's running result.
                    for (int j = 0; j < hashBytes; j++) t[j] ^= u[j];
                }
                System.arraycopy(t, 0, result, offset, Math.min(hashBytes, keyBytes - offset));
            }
            return result;
        } catch (java.security.GeneralSecurityException cannotHappen) {
            throw new IOException(UNSUPPORTED, cannotHappen);
        }
    }

    /**
     * Turns one manifest entry into a Sealed, throwing for unsupported names, out-of-range costs
     * or unreadable IV and salt.
     */
    private static Sealed sealed(Element file, Element data) throws IOException {
        var algorithm = Dom.kid(data, NS_MANIFEST, "algorithm");
        var digest = Dom.kid(data, NS_MANIFEST, "start-key-generation");
        var kdf = Dom.kid(data, NS_MANIFEST, "key-derivation");
        // The algorithm and key-derivation elements are required; start-key-generation may be
        // absent and then defaults to SHA-1.
        if (algorithm == null || kdf == null) {
            throw new IOException(UNSUPPORTED);
        }
        String cipher = cipher(Dom.attr(algorithm, NS_MANIFEST, "algorithm-name"));
        String startKey = digest == null ? "SHA-1" : digest(Dom.attr(digest, NS_MANIFEST, "start-key-generation-name"));
        // Key derivation names appear both bare and as URLs ending in the name; only PBKDF2
        // and Argon2id are supported.
        String derivation = lower(Dom.attr(kdf, NS_MANIFEST, "key-derivation-name"));
        // E.g. a name ending in "#pbkdf2" or the bare "pbkdf2" gives pbkdf2; any name ending in
        // "argon2id" gives argon2id.
        String kdfName = derivation.endsWith("argon2id") ? "argon2id"
                : (derivation.equals("pbkdf2") || derivation.endsWith("#pbkdf2"))
                        ? "pbkdf2" : null;
        if (cipher == null || startKey == null || kdfName == null) {
            throw new IOException(UNSUPPORTED);
        }
        String name = lower(Dom.attr(algorithm, NS_MANIFEST, "algorithm-name"));
        // Without key-size, the algorithm name sets the length, e.g. "...#aes256-cbc" gives 32,
        // and a Blowfish name gives 16.
        int keyBytes = (int) number(Dom.attr(kdf, NS_MANIFEST, "key-size"),
                name.contains("aes256") ? 32 : name.contains("aes192") ? 24 : 16);
        // A PBKDF2 entry without an iteration count gets -1, which the range check refuses;
        // Argon2id ignores this value.
        int iterations = (int) number(Dom.attr(kdf, NS_MANIFEST, "iteration-count"),
                kdfName.equals("pbkdf2") ? -1 : 0);
        // Missing Argon2 values become 0 and fail the range check when Argon2id is used.
        int argonPasses = (int) number(argon(kdf, "argon2-iterations"), 0);
        int argonKiB = (int) number(argon(kdf, "argon2-memory"), 0);
        int argonLanes = (int) number(argon(kdf, "argon2-lanes"), 0);
        boolean argon2 = kdfName.equals("argon2id");
        // Only 16, 24 or 32 bytes pass, for Blowfish as well as AES.
        if (keyBytes != 16 && keyBytes != 24 && keyBytes != 32) {
            throw new IOException(UNSUPPORTED);
        }
        // For Argon2id, e.g. 4 lanes need at least 32 KiB and at most 262144 KiB.
        if (!argon2
                ? iterations < 1 || iterations > MAX_ITERATIONS
                : argonPasses < 1 || argonPasses > MAX_ARGON2_PASSES
                || argonLanes < 1 || argonLanes > MAX_ARGON2_LANES
                || argonKiB < 8 * argonLanes || argonKiB > MAX_ARGON2_KIB) {
            throw new IOException(TOO_MUCH_STRETCHING);
        }
        String checksumType = lower(Dom.attr(data, NS_MANIFEST, "checksum-type"));
        // An unrecognized or absent checksum type gives null, which skips checksum validation in
        // decrypt().
        String checksumDigest = checksumType.endsWith("sha256-1k") || checksumType.equals("sha256/1k")
                ? "SHA-256" : checksumType.endsWith("sha1-1k") || checksumType.equals("sha1/1k") ? "SHA-1" : null;
        byte[] iv = base64(Dom.attr(algorithm, NS_MANIFEST, "initialisation-vector"));
        byte[] salt = base64(Dom.attr(kdf, NS_MANIFEST, "salt"));
        // A missing IV or salt and an empty IV are refused; an empty salt is accepted.
        if (iv == null || salt == null || iv.length == 0) {
            throw new IOException("The document is damaged: its encryption details are not readable");
        }
        // The checksum may be null; the size defaults to -1 when absent.
        return new Sealed(cipher, iv, startKey, kdfName, salt, iterations, keyBytes,
                argonPasses, argonKiB, argonLanes,
                checksumDigest, base64(Dom.attr(data, NS_MANIFEST, "checksum")),
                number(Dom.attr(file, NS_MANIFEST, "size"), -1));
    }

    /** Reads an Argon2 parameter from the LibreOffice loext namespace first, then from the
     * manifest namespace. */
    private static String argon(Element kdf, String local) {
        // When both namespaces carry the attribute, the loext value is used.
        var inLoext = Dom.attr(kdf, NS_LOEXT, local);
        return inLoext != null ? inLoext : Dom.attr(kdf, NS_MANIFEST, local);
    }

    private static String cipher(String name) {
        String n = lower(name);
        // Only the name's suffix is matched; the key length comes from key-size or the name's
        // default.
        if (n.endsWith("#aes256-cbc") || n.endsWith("#aes192-cbc") || n.endsWith("#aes128-cbc")) return "AES/CBC";
        if (n.endsWith("#aes256-gcm") || n.endsWith("#aes192-gcm") || n.endsWith("#aes128-gcm")) return "AES/GCM";
        // "blowfish cfb" must be the whole lowercased name, whereas "#blowfish" may end a longer
        // name.
        return n.equals("blowfish cfb") || n.endsWith("#blowfish") ? "Blowfish/CFB" : null;
    }

    /**
     * Both bare names and names ending in "#" plus the name are accepted; null marks an
     * unsupported digest.
     */
    private static String digest(String name) {
        String n = lower(name);
        if (n.equals("sha1") || n.endsWith("#sha1")) return "SHA-1";
        if (n.equals("sha256") || n.endsWith("#sha256")) return "SHA-256";
        if (n.equals("sha512") || n.endsWith("#sha512")) return "SHA-512";
        return null;
    }

    /**
     * Mapping null to "" lets callers test names without null checks.
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Absent or blank values give the fallback, so only text that fails to parse gives
     * Long.MIN_VALUE.
     */
    private static long number(String value, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException notANumber) {
            // A malformed number becomes a negative value, which the callers' range checks
            // refuse or clamp.
            return Long.MIN_VALUE;
        }
    }

    /**
     * The MIME decoder ignores line breaks and other characters outside the Base64 alphabet, so
     * wrapped manifest values decode.
     */
    private static byte[] base64(String value) throws IOException {
        if (value == null) return null;
        try {
            return Base64.getMimeDecoder().decode(value);
        } catch (IllegalArgumentException notBase64) {
            throw new IOException("The document is damaged: its encryption details are not readable", notBase64);
        }
    }
}
