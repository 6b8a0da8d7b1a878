package stirling.software.officeconvert.topdf.io;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A zip archive read under limits: the number of entries, the bytes inflated per entry and in
 * total, and the ratio of inflated to stored bytes are bounded, so a zip bomb fails with {@link
 * OfficeZip.Oversized} instead of exhausting memory.
 */
public final class BoundedZip implements Closeable {
    private final ZipFile file;
    private final OfficeZip.Limits limits;
    private final List<ZipEntry> entries;
    private final Map<String, ZipEntry> byName = new LinkedHashMap<>();
    private long inflated;

    private BoundedZip(ZipFile file, OfficeZip.Limits limits) throws IOException {
        this.file = file;
        this.limits = limits;
        List<ZipEntry> all = new ArrayList<>();
        try {
            for (var e = file.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (all.size() >= limits.maxEntries()) {
                    throw new OfficeZip.Oversized(
                            "The archive holds more than " + limits.maxEntries() + " entries");
                }
                all.add(entry);
                byName.putIfAbsent(normalised(entry.getName()), entry);
            }
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
        this.entries = Collections.unmodifiableList(all);
    }

    public static BoundedZip open(Path path) throws IOException {
        return open(path, OfficeZip.Limits.DEFAULT);
    }

    public static BoundedZip open(Path path, OfficeZip.Limits limits) throws IOException {
        ZipFile zip;
        try {
            zip = new ZipFile(path.toFile(), ZipFile.OPEN_READ, StandardCharsets.UTF_8);
        } catch (ZipException | IllegalArgumentException e) {
            throw new ZipException("The file is not a readable zip archive");
        }
        return new BoundedZip(zip, limits);
    }

    /** An entry name with backslashes turned into slashes and leading slashes removed. */
    public static String normalised(String name) {
        String n = name.replace('\\', '/');
        int start = 0;
        while (start < n.length() && n.charAt(start) == '/') start++;
        return n.substring(start);
    }

    /** All entries in archive order. */
    public List<ZipEntry> entries() {
        return entries;
    }

    /** The entry of that normalised name, or null. */
    public ZipEntry entry(String name) {
        return byName.get(normalised(name));
    }

    /** A stream over the entry that fails once more than {@code limit} bytes are inflated. */
    public InputStream open(ZipEntry entry, long limit) throws IOException {
        long declared = entry.getSize();
        long cap = Math.min(limit, limits.maxEntryBytes());
        if (declared > cap) {
            throw new OfficeZip.Oversized("The part " + entry.getName() + " is too large: over "
                    + (cap >> 20) + " MB uncompressed");
        }
        long stored = Math.max(1, entry.getCompressedSize());
        InputStream raw = file.getInputStream(entry);
        return new FilterInputStream(raw) {
            private long count;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                OfficeZip.checkNotInterrupted();
                int n = super.read(b, off, len);
                if (n > 0) {
                    count += n;
                    inflated += n;
                    if (count > cap) {
                        throw new OfficeZip.Oversized("The part " + entry.getName()
                                + " is too large: over " + (cap >> 20) + " MB uncompressed");
                    }
                    if (inflated > limits.maxTotalBytes()) {
                        throw new OfficeZip.Oversized("The archive is too large: over "
                                + (limits.maxTotalBytes() >> 20) + " MB uncompressed");
                    }
                    if (count > limits.graceBytes() && stored < count * limits.minInflateRatio()) {
                        throw new OfficeZip.Oversized("The part " + entry.getName()
                                + " inflates too far for its compressed size");
                    }
                }
                return n;
            }
        };
    }

    /** The entry's bytes, at most {@code limit}. */
    public byte[] read(ZipEntry entry, long limit) throws IOException {
        try (InputStream in = open(entry, limit)) {
            return in.readAllBytes();
        }
    }

    /** Copies the entry to {@code out}, at most {@code limit} bytes; returns the bytes copied. */
    public long copy(ZipEntry entry, OutputStream out, long limit) throws IOException {
        try (InputStream in = open(entry, limit)) {
            return in.transferTo(out);
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
