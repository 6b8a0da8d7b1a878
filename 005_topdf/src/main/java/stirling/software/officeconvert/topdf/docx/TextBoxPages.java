/*
 * Moves the laid-out lines of textboxes that run past the bottom of the page body onto following
 * pages of the same section. apply walks each original page's floats and uses collect to lay the
 * box and its nested textboxes out into absolute lines. It then advances a per-box Cursor through
 * page capacities, asking destination for existing or newly appended pages. Pages are built in a
 * scratch list and committed only once every line has a place. The source float is then removed
 * and each line becomes its own float, keeping the source's drawing, behind flag and z order.
 */
package stirling.software.officeconvert.topdf.docx;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Splits a grown, unclipped, top-anchored textbox that overflows the page body across pages by
 * moving its laid-out lines into new float boxes on following pages. Filled, outlined, shaded,
 * rotated, flipped, fixed-size or non-text boxes stay as they are.
 */
final class TextBoxPages {
    /**
     * One laid-out line at absolute page coordinates; flow identifies the textbox it came from, so
     * lines of nested boxes keep separate cursors.
     */
    private record Line(float x, float y, float height, List<Op> ops, Object flow) {}

    /**
     * Per-textbox progress: page is the current target page, consumed is the summed body height of
     * pages already passed, and shift is the extra space added when a line was pushed to the next
     * page instead of straddling a break.
     */
    private static final class Cursor {
        int page;
        float consumed;
        float shift;

        Cursor(int page) {
            this.page = page;
        }
    }

    private TextBoxPages() {}

    static void apply(
            List<PageBox> pages, Ctx ctx, Consumer<PageBox> prepare) {
        int originals = pages.size();
        // Snapshot of each page's floats, so floats removed or added below do not change what is
        // iterated; pages appended beyond the original count are never themselves split.
        List<List<PageBox.FloatBox>> staticFloats =
                pages.stream().map(p -> List.copyOf(p.floats)).toList();

        for (int pi = 0; pi < originals; pi++) {
            PageBox pb = pages.get(pi);
            float bodyTop = pb.bodyTop, bodyBot = pb.bodyBottom;
            float capacity = bodyBot - bodyTop;
            // Bodies shorter than 36 points are not split; the same floor is applied to every
            // destination page.
            if (capacity < 36f) continue;
            for (PageBox.FloatBox fb : staticFloats.get(pi)) {
                Rectangle2D.Float ab = fb.box();
                if (ab.y < bodyTop) continue;
                List<Line> lines = new ArrayList<>();
                if (!collect(fb.drawing(), ab.x, ab.y, lines, ctx, 0)) continue;
                // A line taller than a whole body could never fit, and a line above the body top
                // cannot be mapped, so either leaves the box unchanged; boxes whose lines all end
                // inside the body need no split.
                if (lines.stream().anyMatch(l -> l.height() > capacity || l.y() < bodyTop)) continue;
                if (lines.stream().noneMatch(l -> l.y() + l.height() > bodyBot)) continue;

                Map<Object, Cursor> cursors = new HashMap<>();
                // Scratch copy: pages appended by destination stay here until the split succeeds,
                // so an abandoned split adds no pages.
                List<PageBox> scan = new ArrayList<>(pages);
                List<Integer> targetPages = new ArrayList<>();
                List<Float> targetY = new ArrayList<>();
                boolean moved = false, repaged = true;
                // Highest page index that lines may reach: the job's page limit when set, never
                // more than 10000.
                int cap =
                        ctx.job.maxPages() > 0
                                ? Math.min(10000, ctx.job.maxPages())
                                : 10000;
                for (Line line : lines) {
                    checkpoint(ctx);
                    Cursor c = cursors.get(line.flow());
                    if (c == null) {
                        c = new Cursor(pi);
                        cursors.put(line.flow(), c);
                    }
                    // Offset of the line inside the current target body. With a body from 72 to
                    // 720 (capacity 648), a line at y 700 of height 30 gets 628; 658 exceeds
                    // 648.01, so shift grows by 20, consumed by 648, and the line starts the next
                    // page. A later line at y 730 then gets 730-72+20-648 = 30.
                    float local = line.y() - bodyTop + c.shift - c.consumed;
                    // A negative offset means the flow starts above its cursor's page, as a nested
                    // box can, so it restarts from the source page.
                    if (local < 0) {
                        c.page = pi;
                        c.consumed = 0f;
                        local = line.y() - bodyTop + c.shift;
                    }
                    int target = c.page;
                    PageBox dest = pb;
                    while (target < cap) {
                        dest = destination(scan, target, pb, prepare);
                        if (dest == null) {
                            repaged = false;
                            break;
                        }
                        float cap2 = dest.bodyBottom - dest.bodyTop;
                        if (cap2 < 36f || line.height() > cap2) {
                            repaged = false;
                            break;
                        }
                        // Whole bodies are skipped while the offset lies beyond them.
                        if (local >= cap2) {
                            local -= cap2;
                            c.consumed += cap2;
                            target++;
                        } else if (local + line.height() > cap2 + 0.01f) {
                            c.shift += cap2 - local;
                            c.consumed += cap2;
                            local = 0f;
                            target++;
                        } else break;
                    }
                    if (!repaged) break;
                    c.page = target < cap ? target : cap;
                    // Targets equal to cap are still recorded so the second pass can drop those
                    // lines.
                    targetPages.add(target);
                    targetY.add(dest.bodyTop + local);
                    moved |= target != pi;
                }
                // Nothing changes unless every line was placed and at least one left the source
                // page.
                if (!repaged || !moved) continue;

                pb.floats.remove(fb);
                pages.addAll(scan.subList(pages.size(), scan.size()));
                for (int i = 0; i < lines.size(); i++) {
                    checkpoint(ctx);
                    int target = targetPages.get(i);
                    if (target >= cap) {
                        // lines past the page limit are dropped and the job marked truncated
                        ctx.job.truncate();
                        continue;
                    }
                    Line line = lines.get(i);
                    float lineY = targetY.get(i);
                    // Each line becomes its own float, its ops wrapped in a group at the new
                    // position, with the source box's width.
                    List<Op> ops = List.of(new Op.Group(line.x(), lineY, null, null, line.ops()));
                    pages.get(target)
                            .floats
                            .add(
                                    new PageBox.FloatBox(
                                            fb.drawing(),
                                            new Rectangle2D.Float(
                                                    line.x(), lineY, ab.width, line.height()),
                                            ops,
                                            fb.behind(),
                                            fb.z()));
                }
            }
        }
    }

    /**
     * Returns the page at the given index, appending fresh numbered pages of the source's section as
     * needed; null when the page belongs to another section.
     */
    private static PageBox destination(
            List<PageBox> scan,
            int i,
            PageBox pb,
            Consumer<PageBox> prepare) {
        // Appends pages until index i exists; each takes the source's section and the number after
        // the last page, and is passed to prepare before use.
        while (scan.size() <= i) {
            PageBox last = scan.getLast();
            // Pages are only appended when the last page is in the source's section.
            if (last.sect != pb.sect) return null;
            PageBox fresh = new PageBox(pb.sect, pb.section);
            fresh.number = last.number + 1;
            prepare.accept(fresh);
            scan.add(fresh);
        }
        PageBox page = scan.get(i);
        if (page.sect != pb.sect) return null;
        return page;
    }

    /**
     * Lays out the text of a splittable textbox, including nested anchored textboxes, into lines at
     * absolute positions. Returns false when the box or any nested box cannot be split.
     */
    private static boolean collect(
            Drawing container, float x, float y, List<Line> out, Ctx ctx, int depth) {
        // Nesting of 8 or more levels, or a graphic other than a shape, stops the split.
        if (depth >= 8
                || !(container.graphic
                        instanceof Drawing.Shape shape)) return false;
        // Fill, outline, shading, rotation or flips would not survive cutting the box into lines.
        if (shape.fill() != null
                || shape.line() != null
                || shape.shade() != null
                || shape.rotation() != 0
                || shape.flipH()
                || shape.flipV()
                || shape.text() == null) return false;
        Drawing.TextBox tb = shape.text();
        // only growing, wrapping, unclipped, horizontal, top-anchored text can be split
        if (!tb.grow() || tb.clip() || tb.noWrap() || tb.vertical() || tb.form() != null
                || !"t".equals(tb.anchor())) return false;
        checkpoint(ctx);
        float textWidth = Math.max(1f, container.width - tb.left() - tb.right());
        // ctx.depth is raised only for the layout call and restored in finally, even if layout
        // throws.
        ctx.depth++;
        StackLayout.Result layout;
        try {
            layout = StackLayout.layout(tb.blocks(), textWidth, ctx);
        } finally {
            ctx.depth--;
        }
        // Notes or page-level ops from the layout cannot be carried by per-line floats.
        if (!layout.notes().isEmpty() || !layout.pageOps().isEmpty()) return false;
        Object flow = new Object();
        for (Placed placed : layout.placed())
            out.add(
                    new Line(
                            x + tb.left() + placed.x,
                            y + tb.top() + placed.y,
                            placed.strip.height,
                            placed.strip.ops,
                            flow));

        float frameHeight = Math.max(1f, container.height - tb.top() - tb.bottom());
        // Nested anchors are positioned in a frame the size of this box's text area, then offset
        // by this box's position and insets. A false from any nested box fails the whole box, and
        // the caller discards lines already added.
        FloatLayout.Frame frame =
                new FloatLayout.Frame(textWidth, frameHeight, 0, 0, 0, 0, 0, textWidth);
        for (Strip.Anchor anchor : layout.anchors()) {
            Drawing nested = anchor.drawing();
            Rectangle2D.Float box =
                    FloatLayout.position(nested, frame, anchor.paraX(), anchor.paraTop());
            if (!collect(nested, x + tb.left() + box.x, y + tb.top() + box.y, out, ctx, depth + 1))
                return false;
        }
        return true;
    }

    /**
     * Runs the job's checkpoint inside loops, rethrowing its checked IOException unchecked.
     */
    private static void checkpoint(Ctx ctx) {
        try {
            ctx.job.checkpoint();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
