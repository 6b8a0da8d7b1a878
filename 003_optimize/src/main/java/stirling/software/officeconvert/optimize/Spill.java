/*
 * Stores stream payloads by index for one optimisation run: put keeps byte arrays in the heap
 * until MEMORY_BYTES is used, and past that, as well as for every streamed input and every Writer,
 * appends bytes to a temporary file opened on first need. Parallel arrays record each index's file
 * offset and length, and a null slot in held marks a payload that lives in the file. copy writes a
 * stored payload back out by index, and close drops the heap payloads and removes the file.
 */
package stirling.software.officeconvert.optimize;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds stream payloads for as long as one optimisation needs them.
 *
 * <p>Payloads are kept in the heap while the total held there stays within {@link #MEMORY_BYTES};
 * the rest, and everything streamed in, is written to a temporary file that is deleted on close.
 */
final class Spill implements Closeable {

    /** How much stream payload to keep in the heap before writing to disk. */
    static final long MEMORY_BYTES = 16L << 20;

    /**
     * One slot per index, in put order; a null entry means the payload is in the file.
     */
    private final List<byte[]> held = new ArrayList<>();

    /** Where each payload sits in the file; unused for payloads held in the heap. */
    private long[] offsets = new long[64];

    /** Payload lengths, by index. */
    private int[] lengths = new int[64];

    /**
     * Only grows, so heap space counted here is never given back to later payloads.
     */
    private long inMemory;

    private Path file;
    private FileChannel channel;
    /**
     * The append position; every write passes it explicitly and advances it by the bytes written.
     */
    private long fileSize;

    /** Stores a payload, in the heap when it still fits and in the file otherwise, and returns its index. */
    int put(byte[] payload) throws IOException {
        int index = held.size();
        // Doubles the parallel arrays when full: 64, then 128, then 256 slots.
        if (index == offsets.length) {
            offsets = Arrays.copyOf(offsets, index * 2);
            lengths = Arrays.copyOf(lengths, index * 2);
        }
        lengths[index] = payload.length;
        // Checked per payload: with 16,000,000 bytes held, a 1,000,000-byte payload goes to the
        // file (17,000,000 > 16,777,216), but a later 500,000-byte one still fits in the heap.
        if (inMemory + payload.length <= MEMORY_BYTES) {
            held.add(payload);
            inMemory += payload.length;
            return index;
        }
        open();
        held.add(null);
        offsets[index] = fileSize;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        while (buffer.hasRemaining()) {
            // The offset is passed rather than relying on the channel's position.
            fileSize += channel.write(buffer, fileSize);
        }
        return index;
    }

    /** Copies a stream into the file, feeding every byte to the digest, and returns its index. */
    int put(InputStream in, MessageDigest digest) throws IOException {
        int index = held.size();
        if (index == offsets.length) {
            offsets = Arrays.copyOf(offsets, index * 2);
            lengths = Arrays.copyOf(lengths, index * 2);
        }
        open();
        held.add(null);
        offsets[index] = fileSize;
        byte[] chunk = new byte[65536];
        long total = 0;
        int read;
        while ((read = in.read(chunk)) > 0) {
            // Keeps the total within int range, since lengths stores it as an int; the limit is 16
            // below Integer.MAX_VALUE.
            if (total + read > 2147483631L) {
                throw new IOException("A stream is larger than 2 GB");
            }
            digest.update(chunk, 0, read);
            ByteBuffer buffer = ByteBuffer.wrap(chunk, 0, read);
            while (buffer.hasRemaining()) {
                fileSize += channel.write(buffer, fileSize);
            }
            total += read;
        }
        lengths[index] = (int) total;
        return index;
    }

    /**
     * Writes one payload straight into the file through a buffer, feeding every byte to the
     * digest. {@link #finish()} records what was written as a part.
     */
    final class Writer extends OutputStream {
        private final MessageDigest digest;
        private final long start;
        private long length;
        private final ByteBuffer buffer = ByteBuffer.allocate(65536);

        /**
         * The file is opened first so start is its end at creation; the part is recorded as
         * contiguous bytes from there, so nothing else may append to the file before finish.
         */
        Writer(MessageDigest digest) throws IOException {
            open();
            this.digest = digest;
            this.start = fileSize;
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[] {(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int count) throws IOException {
            if (length + count > 2147483631L) {
                throw new IOException("A stream is larger than 2 GB");
            }
            // The digest sees every byte written.
            digest.update(bytes, offset, count);
            int remaining = count;
            int at = offset;
            while (remaining > 0) {
                // Fills the 64 KiB buffer and writes it out each time it is full; the remainder
                // waits for the next fill or finish.
                int room = Math.min(remaining, buffer.remaining());
                buffer.put(bytes, at, room);
                at += room;
                remaining -= room;
                length += room;
                if (!buffer.hasRemaining()) {
                    drain();
                }
            }
        }

        private void drain() throws IOException {
            buffer.flip();
            while (buffer.hasRemaining()) {
                fileSize += channel.write(buffer, fileSize);
            }
            buffer.clear();
        }

        long length() {
            return length;
        }

        /** Flushes what is buffered and records everything written as a part, returning its index. */
        int finish() throws IOException {
            // Drains the partial buffer, a no-op when empty, then records the part from start; a
            // writer that wrote nothing still gets an index of length zero.
            drain();
            int index = held.size();
            if (index == offsets.length) {
                offsets = Arrays.copyOf(offsets, index * 2);
                lengths = Arrays.copyOf(lengths, index * 2);
            }
            held.add(null);
            offsets[index] = start;
            lengths[index] = (int) length;
            return index;
        }
    }

    Writer writer(MessageDigest digest) throws IOException {
        return new Writer(digest);
    }

    private void open() throws IOException {
        if (channel == null) {
            // Created only on first need, so runs that fit in the heap never touch the disk;
            // DELETE_ON_CLOSE removes it when the channel closes.
            file = Files.createTempFile("pdf-optimize-", ".spill");
            channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE);
        }
    }

    int length(int index) {
        return lengths[index];
    }

    /** Writes one part's bytes to {@code out}. */
    void copy(int index, OutputStream out) throws IOException {
        byte[] bytes = held.get(index);
        if (bytes != null) {
            out.write(bytes);
            return;
        }
        long offset = offsets[index];
        long end = offset + lengths[index];
        // At least one byte, so a zero-length part still gets a valid buffer and its loop writes
        // nothing.
        ByteBuffer buffer = ByteBuffer.allocate(Math.min(65536, Math.max(1, lengths[index])));
        while (offset < end) {
            buffer.clear();
            // The limit keeps the last read from running past this part into the next.
            buffer.limit((int) Math.min(buffer.capacity(), end - offset));
            int read = channel.read(buffer, offset);
            if (read < 0) {
                throw new IOException("The optimizer's scratch file ended early");
            }
            out.write(buffer.array(), 0, read);
            offset += read;
        }
    }

    @Override
    public void close() throws IOException {
        held.clear();
        if (channel != null) {
            channel.close();
            // deleteIfExists tolerates the file already being gone after DELETE_ON_CLOSE.
            Files.deleteIfExists(file);
        }
    }
}
