/*
 * Parses the layer-and-mask section of a PSD document into a tree of layers and folders, recording
 * where each channel's plane bytes lie without decoding pixels. `read` and `estimate` both go
 * through `parse`, which reads the layer info block, skips the global mask info, and scans the
 * trailing tagged blocks. `info` reads every record with `record`, which hands each tagged block
 * to `block`, then assigns plane byte ranges in record order and calls `tree` to nest the flat
 * list. The damage flags, the retained-bytes budget, the light-read byte total and the cost
 * counters are shared by these methods across one pass. `footprint` prices memory from those
 * counters, so it is meaningful only after a read has finished.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The layer records, their channel data, and the additional-info blocks of the layer section. */
final class Layers {
    /**
     * `info` throws when the absolute record count exceeds this, and `read` then turns the throw
     * into a failed, empty tree.
     */
    static final int MAX_LAYERS = 8_000;
    /** Layer-group nesting depth beyond which further folders are flattened into their parent. */
    static final int MAX_DEPTH = 64;
    /**
     * Budget for retained block bytes (vector data, fills, artboards, generator and adjustment
     * data, glow gradients): beyond it further blocks are left out and the tree reported damaged.
     */
    static final long MAX_KEPT_BYTES = 64L << 20;

    /**
     * One channel of a layer: its id and the byte range of its planes in the source (the record
     * pass reads only sizes; pixel data is read on demand).
     */
    record Channel(int id, long start, long length) {}

    /** A raster mask: rectangle, default flood fill value, and flags. */
    static final class Mask {
        /**
         * Signed 32-bit edges read straight from the record; `empty()` treats zero or negative
         * width or height as no mask.
         */
        int top, left, bottom, right;
        /**
         * One unsigned byte (0–255), the value the mask takes outside its rectangle.
         */
        int fill;
        /**
         * Taken from bits 2, 4 and 8 of the mask flags byte; a real mask only ever gets `disabled`
         * and `invert` set.
         */
        boolean disabled, invert, fromVector;
        /**
         * Keeps 255 unless parameter bit 1 is present, or unless it is copied from the user mask
         * when that mask has `fromVector` set.
         */
        int density = 255;
        double feather;
        /** Which mask channel the geometry applies to: -2 for the user mask, -3 for the real mask. */
        int channel = -2;

        boolean empty() {
            return bottom <= top || right <= left;
        }
    }

    /** One layer or group. */
    static final class Layer {
        /**
         * The Pascal name replaces the empty default, and a later 'luni' block replaces it again,
         * because tagged blocks follow the name.
         */
        String name = "";
        int top, left, bottom, right;
        /**
         * While a record is parsed, each channel has start 0 and its declared length; `info` later
         * replaces the list with located ranges.
         */
        final List<Channel> channels = new ArrayList<>();
        /**
         * Holds the four-character blend key packed the same way `tag` packs it.
         */
        int blend = Blend.NORMAL;
        /**
         * `opacity` comes from the record byte and `fillOpacity` from an 'iOpa' block; both run
         * from 0 to 255.
         */
        int opacity = 255, fillOpacity = 255;
        /**
         * `clipped` is set by any nonzero clipping byte, and `hidden` by bit value 2 of the flags
         * byte.
         */
        boolean clipped, hidden;
        /** Read from the 'clbl' block. */
        boolean blendClipped = true;
        /**
         * Layer-section role: 3 starts a folder's contents, 1 or 2 closes the folder. The folder's
         * own name, blend, flags, and mask ride along on the closing record and are promoted onto
         * the folder when the tree is built.
         */
        int section;
        /**
         * Stays -1 when the divider block is under 12 bytes, and `tree` then uses `blend` for the
         * folder instead.
         */
        int sectionBlend = -1;
        /**
         * Holds the user mask (channel -2) and possibly the real mask (channel -3); `record`
         * removes geometry whose channel the layer lacks.
         */
        final List<Mask> masks = new ArrayList<>();
        /**
         * Filled by `Effects.scan`, by legacy names when no modern block exists, and with "outer
         * glow" when a glow gradient does not fit the budget.
         */
        final Set<String> effects = new LinkedHashSet<>(); // names of effects we will not render
        /** Effect names from the legacy block; they count only when no modern effects block is present. */
        final Set<String> legacyEffects = new LinkedHashSet<>();
        /**
         * Set by any 'lfx2', 'lmfx' or 'lfxs' block even when the scan finds nothing, and this
         * alone stops legacy names from being added.
         */
        boolean modernEffects;
        /**
         * The adjustment block's four-character key, decoded as ISO-8859-1; it is set even when
         * `adjustData` is left null.
         */
        String adjustment;
        /**
         * The payloads below stay null when a block exceeds 64 KiB or the budget, and are empty
         * arrays after a light read.
         */
        byte[] adjustData;
        byte[] generator;
        byte[] pattern;
        /** Strokes are drawn as their own passes ('vowv'). */
        boolean strokeApart;
        /** Blend interior elements ('infx'). */
        boolean interior;
        /** Artboard block data, from the first artboard block. */
        byte[] artboard;
        /** Reference point ('fxrp'), when its values are finite and in range. */
        double[] reference;
        /** Gradient fill data. */
        byte[] gradient;
        /** Vector stroke descriptor, read from payload offset 4; null in a light read. */
        Descriptor vectorStroke;
        /**
         * The effect fields below are copied from one `Effects.scan` result, and a folder's
         * closing record passes them on to the folder.
         */
        Effects.Overlay overlay;
        LayerEffects.Stroke stroke;
        LayerEffects.Shadow shadow;
        LayerEffects.Bevel bevel;
        LayerEffects.Shadow glow;
        Descriptor glowGradient;

        LayerEffects.Shadow innerShadow;
        LayerEffects.Shadow satin;
        List<LayerEffects.Stroke> strokes = List.of();
        LayerEffects.Shadow innerGlow;
        /**
         * Set by a direct 'SoCo' block, which overwrites, or by a 'vscg' solid, which applies only
         * while this is still null.
         */
        float[] solid;
        boolean vectorMask;
        int vectorDensity = 255;
        double vectorFeather;
        /**
         * Raw 'vmsk'/'vsms' payload of up to 8 MiB; each non-null one adds to `vectors` and
         * `blobs` in `info`.
         */
        byte[] vector;
        boolean fill;
        /** Knock-out setting read from the 'knko' block. */
        int knockout;
        /** Channel indices listed in the 'brst' block, one bit each. */
        int restricted;
        /**
         * Only `tree` fills this, so it is non-empty only on the root and on folders.
         */
        final List<Layer> children = new ArrayList<>();
        boolean group;
        /** Advanced blending ranges that actually restrict the layer. */
        int blendRangeFlags;

        boolean empty() {
            return bottom <= top || right <= left;
        }

        /**
         * A linear search returning the first channel with the id, or null; it works both before
         * and after `info` relocates the channels.
         */
        Channel channel(int id) {
            for (Channel c : channels) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }
    }

    /** Root folder (its children are the top-level layers). */
    final Layer root = new Layer();

    /** Stored patterns available to pattern fills: {dataOffset, length}. */
    final List<long[]> patterns = new ArrayList<>();

    /** Set by a negative layer count or a merged-alpha block. */
    boolean mergedAlpha;

    /** True when any layer carries a drawn layer effect. */
    boolean effects;

    /**
     * Cost counters for the memory preflight: channel planes, vector masks, and retained block
     * bytes.
     */
    long planes, vectors, blobs;

    /** Number of layer records in the section (a record may decode to no drawable pixels). */
    int count;

    /** Non-fatal problems worth surfacing with the result. */
    final List<String> warnings = new ArrayList<>();

    /**
     * `damaged` means data was clamped or nesting was cut; `failed` means parsing threw and the
     * tree was discarded.
     */
    private boolean damaged, failed;
    /** When true, retained payloads are skipped and only their size recorded. */
    private boolean light;
    /** Retained raw bytes a light read skipped. */
    private long lightBytes;
    /** Retained block bytes so far; bounded by {@link #MAX_KEPT_BYTES}. */
    private long kept;
    /**
     * Latches the first refusal in `keep`, so the budget warning is added only once.
     */
    private boolean overKept;

    /**
     * The root acts as a pass-through group, so top-level layers blend straight into the canvas.
     */
    private Layers() {
        root.group = true;
        root.blend = Blend.PASS_THROUGH;
    }

    /**
     * True when the tree lost structure — the stream was damaged, the group nesting was over deep,
     * or blocks past the budget were skipped.
     */
    boolean damaged() {
        // Also true after a light read that ran over budget, because `keep` is charged in both
        // modes.
        return damaged || overKept;
    }

    /** True when the tree could not be enumerated at all; the document then reports no layers. */
    boolean failed() {
        return failed;
    }

    /** Whether there are layer records to composite ourselves rather than ask a native engine. */
    boolean drawable() {
        // A positive record count alone is not enough: if every record were consumed as a folder
        // marker, root could still have no children.
        return count > 0 && !root.children.isEmpty();
    }

    /**
     * Upper bound on this document's total compositing working set, priced from the enumerated
     * stack before any pixel plane is decoded.
     */
    long footprint(PsdDocument d) {
        // With a real merged image or nothing drawable, only the decoded planes count.
        long planes0 = d.channels * Math.max(4096L, Math.min(65536L, d.rowBytes() * 2L)) * 2L
                + (long) d.channels * d.rowBytes() * 3L;
        if (d.realMerged || !drawable()) {
            return planes0 + (64L << 20);
        }
        // One row at 4 bytes per sample for each colour channel plus one more, e.g. 3 colour
        // channels at width 1000 gives 16,000 bytes.
        long row = d.width * 4L * (d.colorChannels() + 1);
        // At most 32 layers are priced plus 6 spare rows, so 100 layers cost 38 rows.
        long stack = (Math.min(count, 32) + 6) * row;
        // `planes` counts every channel of every record, including zero-length ones, at a flat 40
        // KiB each.
        long layerPlanes = this.planes * 40960L;
        long resolved = this.planes * d.width * 4L;
        // Each vector mask is priced at 2 × 64 rows of 4 bytes per pixel across the width.
        long paths = this.vectors * 2L * d.width * 64L;
        long effectCost = effects ? 312L << 20 : 0L; // effect working set
        // Retained block bytes.
        long luts = this.blobs * 4L;
        // Plus a fixed 64 MiB reserve.
        return stack + layerPlanes + resolved + luts + paths + effectCost + (64L << 20);
    }

    /** Reads the layer section in full. */
    static Layers read(Source source, PsdDocument d) throws IOException {
        return read(source, d, false);
    }

    /**
     * Light read for memory pricing: enumerates the whole stack and its metadata blocks but skips
     * retained payloads, recording their size instead, so it allocates only small records.
     */
    static Layers estimate(Source source, PsdDocument d) throws IOException {
        return read(source, d, true);
    }

    private static Layers read(Source source, PsdDocument d, boolean light) throws IOException {
        // A missing or empty section gives an empty tree that is neither failed nor damaged.
        Layers layers = new Layers();
        layers.light = light;
        if (d.layerEnd <= d.layerStart) {
            return layers;
        }
        try {
            // Warnings and counters set before a throw stay in place; only the children and
            // `count` are reset.
            layers.parse(source, d);
        } catch (IOException | RuntimeException e) {
            // Abandon the whole tree rather than keep whatever the damage left behind.
            layers.root.children.clear();
            layers.count = 0;
            layers.failed = true;
            layers.warnings.add("The PSD document's layers could not be read");
        }
        return layers;
    }

    private void parse(Source source, PsdDocument d) throws IOException {
        Source.Cursor in = source.cursor(d.layerStart, d.layerEnd, 64 * 1024);
        // Length of the layer info block, then its records.
        long infoLength = in.length(d.big);
        long infoStart = in.position();
        long infoEnd = Math.min(d.layerEnd, infoStart + infoLength);
        // With a zero-length block, no records are read here, and a trailing 'Lr16'/'Lr32' block
        // may supply them below.
        if (infoLength > 0) {
            info(source, d, infoStart, infoEnd);
        }
        // Global layer mask info, unless a tagged block follows directly.
        in.seek(infoEnd);
        // Peeks four bytes: a signature means a tagged block follows directly; otherwise a 32-bit
        // length is read and that many bytes skipped, clamped to what is left.
        if (in.remaining() >= 4) {
            long p = in.position();
            int tag = in.tag();
            in.seek(p);
            if (tag != SIG_8BIM && tag != SIG_8B64) {
                long skip = Math.min(in.u32(), in.remaining());
                in.skip(skip);
            }
        }
        // Trailing additional-info blocks: 16/32-bit layer info, merged alpha, and patterns.
        int tails = 0;
        // Twelve bytes cover signature, key and a 32-bit length; the 1000-block cap stops a loop
        // over crafted input.
        while (in.remaining() >= 12 && tails++ < 1000) {
            int tSig = in.tag();
            if (tSig != SIG_8BIM && tSig != SIG_8B64) {
                break;
            }
            int key = in.tag();
            // A 64-bit length is read only for keys in `big` inside a large document.
            long len = big(key) && d.big ? in.u64() : in.u32();
            long data = in.position();
            if (len > in.remaining()) {
                break;
            }
            // Only used when the main block yielded no records (`count` still 0), so records are
            // never enumerated twice.
            if ((key == tag("Lr16") || key == tag("Lr32")) && count == 0) {
                // The planes live after the records: enumerate them, then skip to the end.
                info(source, d, data, data + len);
            }
            if (key == tag("Mt16") || key == tag("Mt32") || key == tag("Mtrn")) {
                mergedAlpha = true;
            }
            // Only offset and length are stored, at most 16 entries; pattern bytes are not read
            // here.
            if ((key == tag("Patt") || key == tag("Pat2") || key == tag("Pat3"))
                    && patterns.size() < 16) {
                patterns.add(new long[] {data, len});
            }
            // Blocks are padded to four bytes, e.g. a length of 5 moves the cursor 8 bytes on.
            in.seek(data + ((len + 3) & ~3L));
        }
    }

    /** Parses the layer records and assigns each channel its plane range, seeking past the planes. */
    private void info(Source source, PsdDocument d, long start, long end) throws IOException {
        Source.Cursor in = source.cursor(start, end, 64 * 1024);
        // A negative count marks merged alpha.
        int raw = in.i16();
        if (raw < 0) {
            mergedAlpha = true;
        }
        int count = Math.abs(raw);
        if (count > MAX_LAYERS) {
            throw new IOException("Too many layers");
        }

        // Every record is read before any plane, because plane data begins only after the last
        // record.
        List<Layer> layers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            layers.add(record(in, d));
        }
        // The planes follow the records in the same order.
        long offset = in.position();
        for (Layer layer : layers) {
            List<Channel> located = new ArrayList<>();
            for (Channel c : layer.channels) {
                long len = c.length;
                // A channel that overruns the block is cut to what remains and marks damage, e.g.
                // 100 bytes left and 150 declared gives 100, and later channels get 0.
                if (len > end - offset) {
                    len = Math.max(0, end - offset);
                    damaged = true;
                }
                located.add(new Channel(c.id, offset, len));
                offset += len;
                // Each channel counts as one plane whatever its length, zero included.
                planes++; // one decoded plane per channel
            }
            // Retained buffers count toward the footprint.
            if (layer.vector != null) {
                vectors++;
                blobs += layer.vector.length;
            }
            // In a light read these arrays are empty and add nothing, which is why the skipped
            // total is added separately below.
            blobs += (layer.adjustData != null ? layer.adjustData.length : 0)
                    + (layer.generator != null ? layer.generator.length : 0)
                    + (layer.pattern != null ? layer.pattern.length : 0)
                    + (layer.gradient != null ? layer.gradient.length : 0);
            layer.channels.clear();
            layer.channels.addAll(located);
        }
        blobs += lightBytes; // the bytes a light read skipped
        if (offset > end + 64) {
            damaged = true;
        }
        // The count includes folder marker records, so it can exceed the number of drawable
        // layers.
        this.count = count;
        tree(layers);
        if (damaged) {
            warnings.add("Part of the PSD document's layer data is damaged or missing");
        }
    }

    /** Replays the flat record list into a folder tree. */
    private void tree(List<Layer> records) {
        // `parents` stacks the enclosing folders; `current` is the folder that receives the
        // records being read.
        Deque<Layer> parents = new ArrayDeque<>();
        Layer current = root;
        /** Records past {@link #MAX_DEPTH}, skipped: their end markers must not close a real folder. */
        int overdeep = 0;
        for (Layer record : records) {
            if (record.section == 3) { // opens a new folder capture until the matching close
                // With 64 folders already on the stack, the opener is dropped; the matching close
                // is then consumed by `overdeep`.
                if (parents.size() >= MAX_DEPTH) {
                    // Too deep: skip this folder's marker, and the matching close marker after it.
                    damaged = true;
                    overdeep++;
                    continue;
                }
                parents.push(current);
                current = new Layer();
                current.group = true;
            } else if (record.section == 1 || record.section == 2) {
                // Closers match openers in last-in order, so dropped inner folders use up closes
                // first. Example: two dropped openers mean the next two closes are skipped and the
                // third closes a real folder.
                if (overdeep > 0) {
                    overdeep--;
                    continue;
                }
                // A stray close at the top is kept as an empty group under the current folder
                // rather than popping an empty stack.
                if (parents.isEmpty()) {
                    // An unmatched close marker must not destroy the work built so far.
                    record.group = true;
                    current.children.add(record);
                    continue;
                }
                // The folder's own settings rode along on this record.
                Layer folder = current;
                folder.name = record.name;
                folder.blend = record.sectionBlend >= 0 ? record.sectionBlend : record.blend;
                folder.opacity = record.opacity;
                folder.fillOpacity = record.fillOpacity;
                folder.clipped = record.clipped;
                folder.hidden = record.hidden;
                folder.masks.addAll(record.masks);
                // The close record's located channels move to the folder, so its mask planes stay
                // reachable.
                folder.channels.addAll(record.channels);
                folder.top = record.top;
                folder.left = record.left;
                folder.bottom = record.bottom;
                folder.right = record.right;
                folder.effects.addAll(record.effects);
                folder.vectorMask = record.vectorMask;
                folder.vector = record.vector;
                folder.vectorDensity = record.vectorDensity;
                folder.vectorFeather = record.vectorFeather;
                // Folder-level extras belong to the folder too.
                folder.overlay = record.overlay;
                folder.stroke = record.stroke;
                folder.shadow = record.shadow;
                folder.bevel = record.bevel;
                folder.glow = record.glow;
                folder.glowGradient = record.glowGradient;
                folder.innerShadow = record.innerShadow;
                folder.satin = record.satin;
                folder.strokes = record.strokes;
                folder.innerGlow = record.innerGlow;
                folder.knockout = record.knockout;
                folder.restricted = record.restricted;
                folder.blendClipped = record.blendClipped;
                folder.artboard = record.artboard;
                // The folder joins its parent at the position of its close marker in the record
                // order.
                current = parents.pop();
                current.children.add(folder);
            } else {
                current.children.add(record);
            }
        }
        // Folders still open at the end are closed innermost first, each attached to its parent.
        while (!parents.isEmpty()) {
            Layer folder = current;
            current = parents.pop();
            current.children.add(folder); // unterminated folder: close it rather than lose it
        }
    }

    /** Reads one layer record: rectangle, channels, and the additional-info blocks that matter. */
    private Layer record(Source.Cursor in, PsdDocument d) throws IOException {
        Layer layer = new Layer();
        layer.top = in.i32();
        layer.left = in.i32();
        layer.bottom = in.i32();
        layer.right = in.i32();
        // More than 64 channels throws, and `read` then discards the whole tree.
        int channelCount = in.u16();
        if (channelCount > 64) {
            throw new IOException("A layer has too many channels");
        }
        for (int i = 0; i < channelCount; i++) {
            int id = in.i16();
            long length = in.length(d.big);
            layer.channels.add(new Channel(id, 0, length));
        }
        // Only the 8BIM signature is accepted here, not 8B64.
        if (in.tag() != SIG_8BIM) {
            throw new IOException("A layer record has no blend mode signature");
        }
        layer.blend = in.tag();
        layer.opacity = in.u8();
        layer.clipped = in.u8() != 0;
        int flags = in.u8();
        layer.hidden = (flags & 2) != 0;
        in.u8(); // filler

        // The record's extra-data end is clamped to the cursor end; every later length in the
        // record is clamped to this bound.
        long extraLength = in.u32();
        long extraEnd = Math.min(in.end(), in.position() + extraLength);

        // Layer mask / adjustment data. The length field is file data like any other: clamp it to
        // the bytes this record actually declared.
        long maskLength = Math.min(in.u32(), Math.max(0, extraEnd - in.position()));
        long maskEnd = in.position() + maskLength;
        // Eighteen bytes are four 32-bit edges plus the fill and flags bytes.
        if (maskLength >= 18) {
            Mask mask = new Mask();
            mask.top = in.i32();
            mask.left = in.i32();
            mask.bottom = in.i32();
            mask.right = in.i32();
            mask.fill = in.u8();
            int maskFlags = in.u8();
            mask.disabled = (maskFlags & 2) != 0;
            mask.invert = (maskFlags & 4) != 0;
            mask.fromVector = (maskFlags & 8) != 0;
            layer.masks.add(mask);
            // The real mask's flags, fill and rectangle follow when the block is long enough and
            // the layer carries its channel.
            Mask real = null;
            // The real mask is read only when 36 bytes are declared and the layer has a -3
            // channel; its 18 bytes come right after the user mask's.
            if (maskLength >= 36 && layer.channel(-3) != null) {
                real = new Mask();
                int realFlags = in.u8();
                real.fill = in.u8();
                real.top = in.i32();
                real.left = in.i32();
                real.bottom = in.i32();
                real.right = in.i32();
                real.disabled = (realFlags & 2) != 0;
                real.invert = (realFlags & 4) != 0;
                real.channel = -3;
                layer.masks.add(real);
            }
            // Flag bit 16 signals a parameter byte; each value behind it is read only if enough
            // bytes remain before `maskEnd`.
            if ((maskFlags & 16) != 0 && in.position() < maskEnd) { // mask parameters
                int parameters = in.u8();
                if ((parameters & 1) != 0 && maskEnd - in.position() >= 1) {
                    mask.density = in.u8();
                }
                if ((parameters & 2) != 0 && maskEnd - in.position() >= 8) {
                    // Java evaluates the left operand first, so the first 32-bit word read becomes
                    // the high half of the IEEE double bits.
                    mask.feather = Double.longBitsToDouble(in.u32() << 32 | in.u32());
                }
                if ((parameters & 4) != 0 && maskEnd - in.position() >= 1) {
                    layer.vectorDensity = in.u8();
                }
                if ((parameters & 8) != 0 && maskEnd - in.position() >= 8) {
                    layer.vectorFeather = Double.longBitsToDouble(in.u32() << 32 | in.u32());
                }
                if (real != null && mask.fromVector) {
                    real.density = mask.density;
                    real.feather = mask.feather;
                }
            }
        }
        // Seeks to the declared end whatever was consumed, skipping unknown tail bytes or padding.
        in.seek(maskEnd);

        // Layer blending ranges: a composite range other than the full one restricts the layer.
        long rangesLength = Math.min(in.u32(), Math.max(0, extraEnd - in.position()));
        if (rangesLength >= 8) {
            int compositeBlack = in.u16();
            int compositeColor = in.u16();
            int compositeWhite = in.u16();
            int compositeColorWhite = in.u16();
            // The values must be exactly 0, 0xFFFF, 0, 0xFFFF; any other value sets flag 1.
            boolean compositeIdentity = compositeBlack == 0
                    && compositeColor == 0xFFFF
                    && compositeWhite == 0
                    && compositeColorWhite == 0xFFFF;
            layer.blendRangeFlags = compositeIdentity ? 0 : 1;
            // Rewinds the eight peeked bytes so the skip below covers the whole ranges block from
            // its start.
            in.seek(in.position() - 8);
        }
        in.skip(Math.min(rangesLength, in.remaining()));
        // Layer name: a Pascal string padded to a multiple of 4 bytes.
        int nameLength = (int) Math.min(in.u8(), Math.max(0, extraEnd - in.position()));
        byte[] nameBytes = new byte[nameLength];
        in.fully(nameBytes);
        layer.name = new String(nameBytes, StandardCharsets.ISO_8859_1);
        // The length byte plus the name is padded to four bytes, e.g. a 5-byte name uses 6 bytes
        // and skips 2 more, while a 3-byte name skips none.
        in.skip(Math.min(((nameLength + 1 + 3) & ~3) - nameLength - 1,
                Math.max(0, extraEnd - in.position())));

        int tailBlocks = 0;
        // At most 500 blocks are read; an unknown signature or an overrunning length ends the
        // scan, and the remaining bytes are skipped by the seek after the loop.
        while (extraEnd - in.position() >= 12 && tailBlocks++ < 500) {
            int sig = in.tag();
            if (sig != SIG_8BIM && sig != SIG_8B64) {
                break;
            }
            int key = in.tag();
            long len = big(key) && d.big ? in.u64() : in.u32();
            long data = in.position();
            if (len > extraEnd - data) {
                break;
            }
            block(in, layer, key, len);
            // Resynchronises on the declared length however much `block` consumed; unlike the
            // section-level loop, no four-byte padding is applied here.
            in.seek(data + len);
        }
        in.seek(extraEnd);
        if (!layer.modernEffects) {
            layer.effects.addAll(layer.legacyEffects); // no modern block; the old ones stand
        }
        // Drop mask geometry whose channel the layer does not carry.
        if (layer.channels.size() > 0 && layer.channel(-2) == null) {
            layer.masks.removeIf(m -> m.channel == -2);
        }
        if (layer.channel(-3) == null) {
            layer.masks.removeIf(m -> m.channel == -3);
        }
        return layer;
    }

    private void block(Source.Cursor in, Layer layer, int key, long len) throws IOException {
        // A 32-bit count of UTF-16 units that must fit in the block and stay under 1024; zero
        // units are dropped from the name.
        if (key == tag("luni") && len >= 4) {
            long length = in.u32();
            if (length * 2 <= len - 4 && length < 1024) {
                StringBuilder builder = new StringBuilder();
                for (long i = 0; i < length; i++) {
                    char c = (char) in.u16();
                    if (c != 0) {
                        builder.append(c);
                    }
                }
                layer.name = builder.toString();
            }
        } else if ((key == tag("lsct") || key == tag("lsdk")) && len >= 4) {
            // Section divider: its type, then (when long enough) a signature and the folder's blend.
            layer.section = (int) in.u32();
            if (len >= 12) {
                in.tag(); // signature
                layer.sectionBlend = in.tag(); // the folder's own blend mode
            }
        } else if (key == tag("iOpa") && len >= 1) {
            layer.fillOpacity = in.u8();
        } else if (key == tag("fxrp") && len >= 16) {
            // Reference point; reject non-finite or huge values.
            double x = Double.longBitsToDouble(in.u32() << 32 | in.u32());
            double y = Double.longBitsToDouble(in.u32() << 32 | in.u32());
            if (Double.isFinite(x) && Double.isFinite(y)
                    && Math.abs(x) < 1e7 && Math.abs(y) < 1e7) {
                layer.reference = new double[] {x, y};
            }
        } else if (key == tag("infx") && len >= 1) {
            layer.interior = in.u8() != 0;
        } else if (key == tag("clbl") && len >= 1) {
            layer.blendClipped = in.u8() != 0;
        } else if (key == tag("knko") && len >= 1) {
            layer.knockout = in.u8();
        } else if (key == tag("brst") && len >= 4) {
            // Collects the listed channel indices below 31 as bits.
            for (long i = 0; i + 4 <= Math.min(len, 64); i += 4) {
                int channel = in.i32();
                if (channel >= 0 && channel < 31) {
                    layer.restricted |= 1 << channel;
                }
            }
        } else if (key == tag("vstk") && len > 4 && len <= 1 << 16
                && keep(len)) {
            // Vector stroke: a descriptor after the 4-byte version.
            byte[] bytes = payload(in, len);
            layer.vectorStroke = light ? null : Descriptor.read(bytes, 4);
        } else if ((key == tag("vmsk") || key == tag("vsms")) && len >= 8
                && len <= (8 << 20)
                && keep(len)) {
            layer.vectorMask = true;
            layer.vector = payload(in, len);
        } else if (key == tag("lfx2") || key == tag("lmfx") || key == tag("lfxs")) {
            layer.modernEffects = true;
            Effects.Found found = Effects.scan(in, len, layer.effects);
            if (found != null) {
                // This document-wide flag ignores `overlay`, so a layer with only an overlay does
                // not add the effect cost in `footprint`.
                effects = effects || found.stroke() != null || found.shadow() != null
                        || found.bevel() != null || found.glow() != null
                        || found.innerShadow() != null || found.innerGlow() != null
                        || found.satin() != null
                        || !found.strokes().isEmpty();
                layer.overlay = found.overlay();
                layer.stroke = found.stroke();
                layer.shadow = found.shadow();
                layer.bevel = found.bevel();
                layer.glow = found.glow();
                layer.glowGradient = found.glowGradient();
                if (layer.glowGradient != null) {
                    // A light read charges the whole block to `lightBytes` without spending the
                    // budget; a full read spends it and, on refusal, drops the glow and lists it
                    // as unrendered.
                    if (light) {
                        lightBytes += len; // stored whole, as the full pass would retain it
                        layer.glowGradient = null;
                    } else if (!keep(len)) {
                        layer.glowGradient = null;
                        layer.glow = null;
                        layer.effects.add("outer glow");
                    }
                }
                layer.innerShadow = found.innerShadow();
                layer.satin = found.satin();
                layer.strokes = found.strokes();
                layer.innerGlow = found.innerGlow();
            }
        } else if (key == tag("lrFX")) {
            // Legacy effect block: only collects the names of the effects it holds.
            Effects.legacy(in, len, layer.legacyEffects);
        } else if (key == tag("vscg") && len > 8) {
            // The 4-byte fill key comes first, so the data is `len - 4` bytes; each fill kind is
            // taken only while its field is still null.
            int sig = in.tag();
            long blockLen = len - 4;
            if (sig == tag("SoCo") && layer.solid == null) {
                layer.fill = true;
                layer.solid = Effects.solidColor(in, blockLen);
            } else if (sig == tag("GdFl")
                    && layer.gradient == null
                    && blockLen <= 1 << 16
                    && keep(blockLen)) {
                layer.fill = true;
                layer.gradient = payload(in, blockLen);
            } else if (sig == tag("PtFl")
                    && layer.pattern == null
                    && blockLen <= 1 << 16
                    && keep(blockLen)) {
                layer.fill = true;
                layer.pattern = payload(in, blockLen);
            }
        } else if (key == tag("SoCo")) {
            layer.fill = true;
            layer.solid = Effects.solidColor(in, len);
        } else if (key == tag("GdFl") && len <= 1 << 16 && keep(len)) {
            layer.fill = true;
            layer.gradient = payload(in, len);
        } else if (key == tag("PtFl") && len <= 1 << 16 && keep(len)) {
            layer.fill = true;
            layer.pattern = payload(in, len);
        } else if (key == tag("GdFl") || key == tag("PtFl")) {
            // Too large or over budget: still a fill layer, without its data.
            layer.fill = true;
        } else if (key == tag("vowv")) {
            layer.strokeApart = true;
        } else if ((key == tag("artb") || key == tag("artd") || key == tag("abdd"))
                && layer.artboard == null
                && len <= 1 << 16
                && keep(len)) { // first wins
            layer.artboard = payload(in, len);
        } else if (key == tag("CgEd") && len <= 1 << 16 && keep(len)) {
            // Generator settings, kept for later use.
            layer.generator = payload(in, len);
        } else if (ADJUSTMENTS.contains(key)) {
            // Unpacks the key's four bytes high byte first, reversing `tag`.
            layer.adjustment = new String(
                    new byte[] {(byte) (key >> 24), (byte) (key >> 16), (byte) (key >> 8), (byte) key},
                    StandardCharsets.ISO_8859_1);
            // The tag is kept even when the data is over budget.
            if (len <= 1 << 16 && keep(len)) {
                layer.adjustData = payload(in, len);
            }
        }
    }

    /**
     * Retained copies under light mode are skipped, but their size is recorded in
     * {@link #lightBytes} so the memory preflight prices them as a full read retains them; the
     * returned array is then empty.
     */
    private byte[] payload(Source.Cursor in, long len) throws IOException {
        // Light mode skips the bytes but records their size; callers receive an empty array, not
        // null.
        if (light) {
            in.skip(len);
            lightBytes += len;
            return new byte[0];
        }
        // The cast cannot overflow, because every caller caps `len` at 8 MiB or 64 KiB.
        byte[] bytes = new byte[(int) len];
        in.fully(bytes);
        return bytes;
    }

    /**
     * Spends {@code bytes} from the shared retained-bytes budget; false once the budget is
     * exhausted. On exhaustion a warning is added ONCE and the tree is reported damaged.
     */
    private boolean keep(long bytes) {
        // A refused block does not raise `kept`, so a smaller block can still fit later, e.g. at
        // 60 MiB a 5 MiB block is refused but a 1 MiB block is accepted.
        if (kept + bytes > MAX_KEPT_BYTES) {
            if (!overKept) {
                overKept = true;
                warnings.add("The PSD document's layers hold more shape and adjustment data than "
                        + "can be read; some were left out");
            }
            return false;
        }
        kept += bytes;
        return true;
    }

    /** Which adjustment-layer blocks we recognise. */
    private static final Set<Integer> ADJUSTMENTS = Set.of(
            tag("levl"), tag("curv"), tag("brit"), tag("blnc"), tag("hue "), tag("hue2"),
            tag("selc"), tag("mixr"), tag("grdm"), tag("phfl"), tag("expA"), tag("vibA"),
            tag("nvrt"), tag("post"), tag("thrs"), tag("blwh"), tag("clrL"));

    /** Blocks whose length is 64-bit in large documents. */
    private static boolean big(int key) {
        // Any key listed here has a 64-bit length field when `d.big` is set.
        return key == tag("LMsk")
                || key == tag("Lr16")
                || key == tag("Lr32")
                || key == tag("Layr")
                || key == tag("Mt16")
                || key == tag("Mt32")
                || key == tag("Mtrn")
                || key == tag("Alph")
                || key == tag("FMsk")
                || key == tag("lnk2")
                || key == tag("lnk3")
                || key == tag("lnkE")
                || key == tag("FEid")
                || key == tag("FXid")
                || key == tag("PxSD")
                || key == tag("pths")
                || key == tag("extd")
                || key == tag("extn")
                || key == tag("cinf")
                || key == tag("artd");
    }

    /**
     * The two accepted block signatures, packed as `tag` packs four-character keys.
     */
    static final int SIG_8BIM = 0x3842494D;
    static final int SIG_8B64 = 0x38423634;

    /**
     * Packs four characters big-endian, e.g. tag("ABCD") is 0x41424344; a string shorter than four
     * characters throws.
     */
    static int tag(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }
}
