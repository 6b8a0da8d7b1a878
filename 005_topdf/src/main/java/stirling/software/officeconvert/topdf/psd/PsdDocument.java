/*
 * Parses the fixed header of a Photoshop PSD or PSB file and checks its size, depth, mode and
 * channel count. It then walks the image-resource block to pick up the resolution, palette
 * details, channel names, spot inks, the ICC profile and the merged-picture flag. The static read
 * method builds the object in one forward pass. It leaves the offsets of the layer section and of
 * the image-data section in layerStart, layerEnd and imageStart for later readers. The resource
 * fields start with defaults and change only when a matching resource of sufficient size is found.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.UnsupportedFormatException;

/**
 * The header and image resources of a Photoshop document, in either the PSD or the PSB form.
 */
final class PsdDocument {

    /**
     * Color-mode numbers as they appear in the header's mode word; read rejects any value not
     * listed here.
     */
    static final int BITMAP = 0;

    static final int GRAY = 1;

    static final int INDEXED = 2;

    static final int RGB = 3;

    static final int CMYK = 4;

    static final int MULTICHANNEL = 7;

    static final int DUOTONE = 8;

    static final int LAB = 9;

    /**
     * The first four bytes of every document, the same bytes that is compares one by one.
     */
    static final int SIGNATURE = 0x38425053;

    static final int RESOURCE = 0x3842494D;

    /**
     * Upper bound for an embedded ICC profile, 16 MiB; a larger profile is ignored rather than
     * copied.
     */
    static final int MAX_ICC_BYTES = 16 * 1024 * 1024;

    static final int MAX_COLOR_DATA = 1024 * 1024;

    /**
     * True for a version-2 (PSB) file; the layer-section length is read with this flag.
     */
    final boolean big;

    /**
     * Channel count from the header, 1 to 56, and never fewer than colorChannels().
     */
    final int channels;

    final int width;

    final int height;

    /**
     * Bits a channel: 1 only in bitmap mode, 8 in indexed mode, otherwise 8, 16 or 32.
     */
    final int depth;

    final int mode;

    /**
     * The 768-byte color table, filled only for indexed documents whose color-data section is at
     * least that long; read fails an indexed document without it.
     */
    byte[] palette;

    /**
     * Number of usable palette entries, clamped to 1..256 when the count resource is present.
     */
    int paletteCount = 256;

    /** The color-table index that is transparent, or {@code -1} when there is none. */
    int transparentIndex = -1;

    /**
     * Default lighting angle, replaced by the signed value of resource 1037 when it is present.
     */
    int globalAngle = 120;

    /**
     * Resolution in dots an inch; both axes fall back to 72 when either value from resource 1005
     * is implausible.
     */
    double xDpi = 72.0;

    double yDpi = 72.0;

    /**
     * The ICC profile bytes, or null when the file has none within the size bounds.
     */
    byte[] icc;

    /** Whether the image-data section holds a real merged picture, as the version resource says. */
    boolean realMerged = true;

    /** Whether the file's version-information resource (1057) was read. */
    boolean versionInfo;

    /** The channel names from the name resources, when the file has those. */
    final List<String> channelNames = new ArrayList<>();

    /** The spot inks, from either ink resource. */
    final List<Ink> inks = new ArrayList<>();

    /**
     * Byte offsets set by read: the layer section runs from layerStart up to layerEnd, and the
     * image data begins at imageStart, right after it.
     */
    long layerStart;

    long layerEnd;

    long imageStart;

    /**
     * Only read creates instances, after the header values have passed its checks.
     */
    private PsdDocument(boolean big, int channels, int width, int height, int depth, int mode) {
        this.big = big;
        this.channels = channels;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.mode = mode;
    }

    /** A spot ink from one of the two ink resources. */
    record Ink(String name, float[] rgb, int kind, int solidity) {}

    /**
     * Checks only the first six bytes: the signature and a version word of 1 or 2. A file shorter
     * than six bytes is not a document.
     */
    static boolean is(Path file) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(file)) {
            head = in.readNBytes(6);
        }
        return head.length == 6
                && head[0] == 0x38
                && head[1] == 0x42
                && head[2] == 0x50
                && head[3] == 0x53
                && head[4] == 0
                && (head[5] == 1 || head[5] == 2);
    }

    /**
     * Number of color channels the mode implies; channels beyond this hold alpha or other data.
     * Multichannel has no fixed count, so it reports every channel.
     */
    int colorChannels() {
        return switch (mode) {
            case BITMAP, GRAY, INDEXED, DUOTONE -> 1;
            case RGB, LAB -> 3;
            case CMYK -> 4;
            default -> channels;
        };
    }

    /** The bytes in one row of one channel — rows are padded to a byte boundary. */
    int rowBytes() {
        // Done in long, then rounded up to whole bytes: a 10-pixel 1-bit row takes (10 + 7) / 8 =
        // 2 bytes, and a 3-pixel 16-bit row takes 6.
        return (int) (((long) width * depth + 7) / 8);
    }

    static PsdDocument read(Source source) throws IOException {
        // The linear header, the color data and the resources are read front to back.
        Source.Cursor cursor = source.cursor(0, source.size, 16384);
        // 26 bytes is the full fixed header: signature 4, version 2, skipped 6, channels 2, height
        // 4, width 4, depth 2 and mode 2.
        if (source.size < 26 || cursor.tag() != SIGNATURE) {
            throw new UnsupportedFormatException(
                    "The file is not a PSD document: it does not start with 8BPS");
        }
        int version = cursor.u16();
        if (version != 1 && version != 2) {
            throw new UnsupportedFormatException(
                    "The PSD document is version " + version + ", which is not a PSD (1) or PSB (2) file");
        }
        // The six bytes between the version and the channel count carry nothing that is read here.
        cursor.skip(6);
        int channels = cursor.u16();
        long height = cursor.u32();
        long width = cursor.u32();
        int depth = cursor.u16();
        int mode = cursor.u16();

        // A PSB may be ten times wider and taller than a PSD.
        long maxSide = version == 2 ? 300_000 : 30_000;
        if (channels < 1 || channels > 56) {
            throw new IOException(
                    "The PSD document has " + channels + " channels; it can have 1 to 56");
        }
        if (width < 1 || height < 1 || width > maxSide || height > maxSide) {
            throw new IOException(
                    "The PSD document is " + width + " x " + height + " pixels; a "
                            + (version == 2 ? "PSB" : "PSD")
                            + " file can be 1 to " + maxSide + " pixels a side");
        }
        if (depth != 1 && depth != 8 && depth != 16 && depth != 32) {
            throw new IOException(
                    "The PSD document has " + depth + " bits a channel; it can have 1, 8, 16 or 32");
        }
        boolean known =
                switch (mode) {
                    case BITMAP, GRAY, INDEXED, RGB, CMYK, MULTICHANNEL, DUOTONE, LAB -> true;
                    default -> false;
                };
        if (!known) {
            throw new UnsupportedFormatException(
                    "The PSD document's color mode (" + mode + ") is not supported");
        }
        // A bitmap document holds one pixel a bit and nothing else; any other depth is a
        // corrupt header, and accepting it would make the row arithmetic meaningless.
        if (mode == BITMAP && depth != 1 || mode != BITMAP && depth == 1) {
            throw new IOException(
                    "The PSD document's color mode and depth do not match");
        }
        if (mode == INDEXED && depth != 8) {
            throw new IOException("An indexed PSD document must have 8 bits a channel");
        }

        // The casts to int lose nothing, because both sides passed the maxSide check.
        var document = new PsdDocument(version == 2, channels, (int) width, (int) height, depth, mode);

        // Fewer channels than the mode has colors is a corrupt header.
        if (channels < document.colorChannels()) {
            throw new IOException("The PSD document has too few channels for its color mode");
        }

        long colorLength = cursor.u32();
        long tableAt = cursor.position();
        // The palette is read only when the section holds 256 three-byte entries; a shorter
        // section leaves it null, and the document then fails below.
        if (mode == INDEXED && colorLength >= 768) {
            document.palette = new byte[768];
            cursor.fully(document.palette);
        }
        // Seeking back to the section start and skipping its declared length lands after the color
        // data, whether or not the palette was read.
        cursor.seek(tableAt);
        cursor.skip(colorLength);

        long resourceLength = cursor.u32();
        long resourcesAt = cursor.position();
        long resourcesEnd = resourcesAt + resourceLength;
        // The resources are parsed with their own bounded cursor, so a bad record cannot move this
        // one; the seek and skip below then step over the block by its declared length.
        document.resources(source, resourcesAt, resourcesEnd);
        cursor.seek(resourcesAt);
        cursor.skip(resourceLength);
        // The length field of the layer section, read with the PSB flag.
        long layersLength = cursor.length(document.big);
        document.layerStart = cursor.position();
        document.layerEnd = document.layerStart + layersLength;
        cursor.skip(layersLength);
        document.imageStart = cursor.position();

        // An indexed image with no color table can only be a corrupt header.
        if (mode == INDEXED && document.palette == null) {
            throw new IOException("The indexed PSD document has no color table");
        }
        return document;
    }

    private void resources(Source source, long from, long to) throws IOException {
        // The block is a run of records. The walk stops at the first record whose signature it
        // does not know, or whose length runs past the block; each record is padded to an even size.
        Source.Cursor cursor = source.cursor(from, to, 16384);
        // The counter caps the walk at 10,000 records, and each record needs at least 12 bytes for
        // its fixed part.
        int records = 0;
        while (cursor.remaining() >= 12 && records++ < 10_000) {
            int signature = cursor.tag();
            // Only RESOURCE and the four other listed tags are accepted; any other value ends the
            // walk.
            if (signature != RESOURCE
                    && signature != 1298482259
                    && signature != 1346917716
                    && signature != 1097287760
                    && signature != 1145259091) {
                break;
            }
            int id = cursor.u16();
            int nameLength = cursor.u8();
            // The Pascal name, its length byte included, is padded to an even size: a 0-length
            // name skips 1 byte, and a 3-length name skips 3.
            cursor.skip(nameLength + (nameLength + 1) % 2);
            long size = cursor.u32();
            long dataStart = cursor.position();
            if (size > cursor.remaining()) {
                break;
            }
            // The size is clamped into int range, and the handler may read less than the full
            // record.
            resource(cursor, id, (int) Math.min(size, Integer.MAX_VALUE));
            // Repositioning from dataStart leaves the cursor at the next record even when a
            // handler read only part of its record, or none. An odd size gets a pad byte: size 5
            // moves to dataStart + 6, clamped at the block end.
            cursor.seek(Math.min(cursor.end(), dataStart + size + (size & 1)));
        }
    }

    /**
     * Dispatches one resource by id. Each handler checks the size before reading and leaves the
     * fields untouched when the record is too short; unknown ids are ignored.
     */
    private void resource(Source.Cursor cursor, int id, int size) throws IOException {
        switch (id) {
            case 1005 -> {
                if (size >= 16) {
                    // The value is 16.16 fixed point: 0x012C0000 gives 300.0.
                    double xResolution = cursor.u32() / 65536.0;
                    int xUnit = cursor.u16();
                    // The word between the x unit and the y resolution is read and not used.
                    cursor.u16();
                    double yResolution = cursor.u32() / 65536.0;
                    int yUnit = cursor.u16();
                    xDpi = dpi(xResolution, xUnit);
                    yDpi = dpi(yResolution, yUnit);
                    // If either axis is implausible, both are reset to 72, not only the bad one.
                    if (xDpi <= 0 || yDpi <= 0) {
                        xDpi = yDpi = 72.0;
                    }
                }
            }
            case 1006 -> {
                // The channel names as Pascal strings, read only when no other name resource came first.
                if (channelNames.isEmpty()) {
                    long end = cursor.position() + size;
                    while (cursor.position() < end && channelNames.size() < 64) {
                        int length = cursor.u8();
                        // A name whose bytes would run past the record stops the walk; names
                        // already read are kept.
                        if (cursor.position() + length > end) {
                            break;
                        }
                        var bytes = new byte[length];
                        cursor.fully(bytes);
                        channelNames.add(new String(bytes, StandardCharsets.ISO_8859_1));
                    }
                }
            }
            case 1007 -> {
                // The 14-byte ink records, read only when no other ink resource came first.
                if (inks.isEmpty()) {
                    // At most 64 inks, and only as many whole 14-byte records as fit: a size of 30
                    // gives two.
                    for (int count = 0; count < 64 && (count + 1) * 14 <= size; count++) {
                        inks.add(ink(cursor, true));
                    }
                }
            }
            case 1077 -> {
                // The 13-byte ink records after a version word; these replace any others.
                if (size >= 4) {
                    inks.clear();
                    // The leading version word is read and not used.
                    cursor.u32();
                    for (int count = 0; count < 64 && (count + 1) * 13 <= size - 4; count++) {
                        inks.add(ink(cursor, false));
                    }
                }
            }
            case 1047 -> {
                if (size >= 2) {
                    transparentIndex = cursor.u16();
                }
            }
            case 1046 -> {
                if (size >= 2) {
                    // A count of 0 becomes 1, and anything above 256 becomes 256.
                    paletteCount = Math.max(1, Math.min(256, cursor.u16()));
                }
            }
            case 1037 -> {
                if (size >= 4) {
                    // The angle is read as signed, so a negative value is kept.
                    globalAngle = cursor.i32();
                }
            }
            case 1039 -> {
                if (size >= 132 && size <= MAX_ICC_BYTES) {
                    var profile = new byte[size];
                    cursor.fully(profile);
                    icc = profile;
                }
            }
            case 1057 -> {
                // The version-information flags: whether the image-data section holds a real merged picture.
                if (size >= 5) {
                    cursor.u32();
                    // The flag is the byte after the version word; any nonzero value means a real
                    // merged picture.
                    realMerged = cursor.u8() != 0;
                    versionInfo = true;
                }
            }
            case 1045 -> {
                // The Unicode channel names; when present they replace the Pascal-string names.
                long end = cursor.position() + size;
                java.util.List<String> names = new java.util.ArrayList<>();
                // Each name is a 32-bit count of UTF-16 units followed by those units, and at most
                // 64 names are taken.
                while (end - cursor.position() >= 4 && names.size() < 64) {
                    long length = cursor.u32();
                    // A count whose bytes would pass the record end stops the walk.
                    if (length * 2 > end - cursor.position()) {
                        break;
                    }
                    var page = new StringBuilder();
                    // Only the first 256 units are kept, zero units are dropped, and the rest are
                    // skipped: a 300-unit name keeps 256 units and skips 88 bytes.
                    for (long at = 0, stored = Math.min(length, 256); at < stored; at++) {
                        char c = (char) cursor.u16();
                        if (c != 0) {
                            page.append(c);
                        }
                    }
                    cursor.skip((length - Math.min(length, 256)) * 2);
                    names.add(page.toString());
                }
                if (!names.isEmpty()) {
                    channelNames.clear();
                    channelNames.addAll(names);
                }
            }
            default -> {
            }
        }
    }

    /** An ink record of either ink resource. */
    private static Ink ink(Source.Cursor cursor, boolean hasKind) throws IOException {
        // The record is a color-space word, four 16-bit components, a 16-bit solidity and a kind
        // byte, plus a pad byte in the 14-byte form. The components go through Colors.toRgb, and
        // the name is left null.
        int space = cursor.u16();
        int[] color = {cursor.u16(), cursor.u16(), cursor.u16(), cursor.u16()};
        int solidity = cursor.u16();
        int kind = cursor.u8();
        if (hasKind) {
            cursor.u8();
        }
        return new Ink(null, Colors.toRgb(space, color), kind, solidity);
    }

    /** A PSD resolution in dots an inch; {@code -1} when it is implausible. */
    private static double dpi(double value, int unit) {
        // Unit 2 is scaled by 2.54, as a per-centimetre value would be: 118.11 becomes about 300.
        // A NaN fails the finite test and also returns -1.
        var result = unit == 2 ? value * 2.54 : value;
        return result < 1 || result > 100_000 || !Double.isFinite(result) ? -1 : result;
    }
}
