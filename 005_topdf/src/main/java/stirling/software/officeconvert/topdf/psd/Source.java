/*
 * Opens the file read-only and reads at explicit offsets, so reads never depend on a shared
 * channel position. A Cursor reads one section from a start offset up to an end bound, through its
 * own buffer that is refilled when used up. The typed readers build big-endian integers from
 * single bytes. At the end of a section, bulk reads return short counts, while single-value reads,
 * fully and skip throw EOFException.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Random access to the PSD file, with a small buffered cursor for the sequential reads. Reads are
 * positional, so several cursors can share the one channel.
 */
final class Source implements Closeable {

    private final FileChannel channel;
    /**
     * Taken once when the file is opened; every later bound is clamped to it.
     */
    final long size;

    Source(Path file) throws IOException {
        this.channel = FileChannel.open(file, StandardOpenOption.READ);
        this.size = channel.size();
    }

    int read(long position, byte[] dst, int offset, int length) throws IOException {
        // Nothing is read at or after the file end, or for a zero length.
        if (position >= size || length == 0) return 0;
        ByteBuffer buf = ByteBuffer.wrap(dst, offset, (int) Math.min(length, size - position));
        int total = 0;
        while (buf.hasRemaining()) {
            // Positional reads leave the channel position alone; the loop repeats because one read
            // may return fewer bytes than asked.
            int got = channel.read(buf, position + total);
            // Only reached if the file shrank after opening.
            if (got < 0) break;
            total += got;
        }
        return total;
    }

    Cursor cursor(long position, long end, int bufferSize) {
        // A cursor's end never lies past the file size.
        return new Cursor(this, position, Math.min(end, size), bufferSize);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /** Buffered sequential reads over a bounded section, pulled synchronously one buffer at a time */
    static final class Cursor {
        private final Source source;
        private final byte[] buf;
        /**
         * The buffer holds the file bytes starting at bufStart, bufLen of them valid; at indexes
         * the next one, so the cursor position is bufStart + at.
         */
        private long bufStart;
        private int bufLen;
        private int at;
        private final long end;

        Cursor(Source source, long position, long end, int bufferSize) {
            this.source = source;
            this.buf = new byte[bufferSize];
            this.bufStart = position;
            // An end before the start collapses to an empty section.
            this.end = Math.max(position, end);
        }

        long position() {
            return bufStart + at;
        }

        long end() {
            return end;
        }

        long remaining() {
            return end - position();
        }

        void seek(long position) {
            // A seek inside the buffered window just moves the index; otherwise the buffer is
            // dropped and the next read refills from the new position, without touching the file
            // now.
            if (position >= bufStart && position <= bufStart + bufLen) {
                at = (int) (position - bufStart);
            } else {
                bufStart = position;
                bufLen = 0;
                at = 0;
            }
        }

        void skip(long count) throws IOException {
            // Negative counts and counts past the section end throw instead of moving.
            if (count < 0 || count > remaining()) throw new EOFException("The PSD file ends inside a section");
            seek(position() + count);
        }

        private boolean fill() throws IOException {
            // The buffer restarts at the current position, so bytes already consumed are never
            // read again.
            bufStart += at;
            at = 0;
            long avail = end - bufStart;
            if (avail <= 0) {
                bufLen = 0;
                return false;
            }
            int want = (int) Math.min(buf.length, avail);
            bufLen = source.read(bufStart, buf, 0, want);
            // A zero-byte read, at the file end, reports no data.
            return bufLen > 0;
        }

        int u8() throws IOException {
            if (at >= bufLen && !fill()) throw new EOFException("The PSD file ends inside a section");
            return buf[at++] & 0xff;
        }

        int read(byte[] dst, int offset, int length) throws IOException {
            int read = 0;
            while (read < length) {
                // Stops with a short count at the section end instead of throwing.
                if (at >= bufLen && !fill()) break;
                int n = Math.min(length - read, bufLen - at);
                System.arraycopy(buf, at, dst, offset + read, n);
                at += n;
                read += n;
            }
            return read;
        }

        /** Fills {@code dst} completely or fails */
        void fully(byte[] dst) throws IOException {
            int got = read(dst, 0, dst.length);
            if (got != dst.length) throw new EOFException("The PSD file ends inside a section");
        }

        int u16() throws IOException {
            // Java evaluates the left operand first, so the first byte is the high one: 0x01 0x02
            // gives 258.
            return (u8() << 8) | u8();
        }

        short i16() throws IOException {
            return (short) u16();
        }

        long u32() throws IOException {
            // Kept as a long, so values of 2^31 and above stay positive.
            return ((long) u16() << 16) | u16();
        }

        int i32() throws IOException {
            // Reinterprets the four bytes as signed: 0xFFFFFFFF gives -1.
            return (int) u32();
        }

        long u64() throws IOException {
            long hi = u32();
            long lo = u32();
            long v = (hi << 32) | lo;
            // A value that does not fit a non-negative long cannot be a valid length
            if (v < 0) throw new IOException("A length in the PSD file is out of range");
            return v;
        }

        /** Reads a length field that is 8 bytes wide when {@code wide} is set, otherwise 4. */
        long length(boolean wide) throws IOException {
            // With wide set the field is 8 bytes and goes through the u64 range check.
            return wide ? u64() : u32();
        }

        int tag() throws IOException {
            // A four-byte tag read as a signed big-endian int.
            return i32();
        }
    }
}
