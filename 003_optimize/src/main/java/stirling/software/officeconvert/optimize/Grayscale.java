/*
 * Converts the colours of a PDFBox document to gray in place and reports what it changed. apply
 * visits each page's group, contents, Type 3 glyph procedures and annotations, then the AcroForm
 * default appearance strings and field tree. Content is parsed into tokens, and convert follows
 * the fill and stroke colour spaces through q and Q while it swaps colour operators. Do, gs, sh
 * and pattern operands lead on into forms, ExtGStates, patterns and shadings. Every step shares
 * the identity-based visited set, which makes each object processed once, and the changed set,
 * which holds the nearest object that must be written again. Default* colour spaces are removed
 * only at the end, by dropUnusedDefaults, after every scope has been seen.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Converts the colours of a document to DeviceGray: colour operators in content
// streams, form, pattern and glyph streams, shadings, inline images, transfer
// functions, soft-mask backdrops, annotation colours and default appearance
// strings. Image XObjects are only collected, not converted here.
final class Grayscale {

    /**
     * Key of a stream's decoded length; overwrite removes it along with the decode parameters.
     */
    private static final org.apache.pdfbox.cos.COSName DECODED_LENGTH =
            org.apache.pdfbox.cos.COSName.getPDFName("DL");
    /**
     * Abbreviated DeviceGray name, written as the CS of each replacement inline image.
     */
    private static final org.apache.pdfbox.cos.COSName INLINE_GRAY =
            org.apache.pdfbox.cos.COSName.getPDFName("G");
    /**
     * Abbreviated ASCIIHex filter name, set as the F of each replacement inline image so it
     * matches the data that hex produces.
     */
    private static final org.apache.pdfbox.cos.COSName INLINE_HEX =
            org.apache.pdfbox.cos.COSName.getPDFName("AHx");
    /**
     * Upper-case digit table that hex indexes with each nibble, high nibble first.
     */
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    /**
     * DefaultGray, DefaultRGB and DefaultCMYK are the three colour space keys that removeDefaults
     * deletes from a resources dictionary.
     */
    private static final org.apache.pdfbox.cos.COSName DEFAULT_GRAY =
            org.apache.pdfbox.cos.COSName.getPDFName("DefaultGray");
    private static final org.apache.pdfbox.cos.COSName DEFAULT_RGB =
            org.apache.pdfbox.cos.COSName.getPDFName("DefaultRGB");
    private static final org.apache.pdfbox.cos.COSName DEFAULT_CMYK =
            org.apache.pdfbox.cos.COSName.getPDFName("DefaultCMYK");
    /**
     * Subtype value of a PDF/A output intent; pdfaIntent adds nothing when an intent with this S
     * already exists.
     */
    private static final org.apache.pdfbox.cos.COSName GTS_PDFA1 =
            org.apache.pdfbox.cos.COSName.getPDFName("GTS_PDFA1");
    private static final org.apache.pdfbox.cos.COSName DEST_OUTPUT_PROFILE =
            org.apache.pdfbox.cos.COSName.getPDFName("DestOutputProfile");
    private static final org.apache.pdfbox.cos.COSName OUTPUT_CONDITION =
            org.apache.pdfbox.cos.COSName.getPDFName("OutputCondition");
    private static final org.apache.pdfbox.cos.COSName OUTPUT_CONDITION_IDENTIFIER =
            org.apache.pdfbox.cos.COSName.getPDFName("OutputConditionIdentifier");
    private static final org.apache.pdfbox.cos.COSName REGISTRY_NAME =
            org.apache.pdfbox.cos.COSName.getPDFName("RegistryName");
    /**
     * Condition identifier and Info text of an intent built on Java's own sRGB profile.
     */
    private static final String SRGB = "sRGB IEC61966-2.1";
    // Sampling grids for function shadings.
    private static final int SAMPLES_1D = 256;
    /**
     * Function-based shadings are sampled on a 64 by 64 grid, which gives 4096 one-byte samples;
     * the one-input types use 256.
     */
    private static final int SAMPLES_2D = 64;

    /**
     * Outcome of one conversion. {@code changed} holds the objects that were
     * modified, {@code images} the image XObjects the converted content draws,
     * and {@code unconverted} counts what had to stay in colour.
     */
    record Applied(
            java.util.List<org.apache.pdfbox.cos.COSBase> changed,
            java.util.Set<org.apache.pdfbox.cos.COSStream> images,
            int unconverted) {}

    /**
     * Receives each newly created stream; whatever its add returns is what gets stored under the
     * referencing key.
     */
    private final Fresh fresh;
    /**
     * Passed to Recoder.decoded each time a content, glyph, pattern or mesh stream is decoded.
     */
    private final stirling.software.officeconvert.extract.BrotliBudget budget;
    /**
     * Objects to be written again, kept in the order first recorded, with no repeats; apply copies
     * it into the list of the result.
     */
    private final java.util.Set<org.apache.pdfbox.cos.COSBase> changed =
            new java.util.LinkedHashSet<>();
    /**
     * Image XObjects drawn through Do; they are gathered here and left as they are.
     */
    private final java.util.Set<org.apache.pdfbox.cos.COSStream> images =
            new java.util.LinkedHashSet<>();
    /**
     * Identity-based, so only the same object counts as seen. Streams, annotations, fields, fonts,
     * ExtGStates, shadings and resource dictionaries all share it, which also ends any walk that
     * loops back.
     */
    private final java.util.Set<org.apache.pdfbox.cos.COSBase> visited =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Maps each [/Pattern /DeviceGray] array written by colourSpace to the underlying space it
     * replaced, so later streams naming the same entry still convert their operands from the old
     * space.
     */
    private final java.util.Map<org.apache.pdfbox.cos.COSArray,
                    org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace>
            grayPatterns = new java.util.IdentityHashMap<>();
    /**
     * Resource dictionaries whose Default* spaces may go, each mapped to its PDResources. The
     * first caller wins, and insertion order is the order of removal.
     */
    private final java.util.Map<org.apache.pdfbox.cos.COSDictionary,
                    org.apache.pdfbox.pdmodel.PDResources>
            defaultsToDrop = new java.util.LinkedHashMap<>();
    /**
     * Holder given by the first dropDefaults call for each dictionary; removeDefaults marks it
     * changed when neither the colour space dictionary nor the resources are indirect.
     */
    private final java.util.Map<org.apache.pdfbox.cos.COSDictionary,
                    org.apache.pdfbox.cos.COSBase>
            defaultHolders = new java.util.IdentityHashMap<>();
    /**
     * Resource dictionaries used by content that stays in colour; dropUnusedDefaults skips these.
     */
    private final java.util.Set<org.apache.pdfbox.cos.COSDictionary> defaultsInUse =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    // Whether the last rewrite could not parse or complete its stream.
    private boolean failed;
    // Set while the parts of a contents array are tried one by one, so their
    // failures are not counted as unconverted.
    private boolean quiet;
    /**
     * Number of places left in colour, returned in Applied; fail adds to it only outside quiet
     * mode.
     */
    private int unconverted;
    /**
     * Every parse failure and every malformed stream in rewrite passes through here; callers read
     * failed right after rewrite returns.
     */
    private void fail() {
        failed = true;
        if (!quiet) {
            unconverted++;
        }
    }

    /**
     * Only apply creates an instance, so each document gets fresh sets and counters.
     */
    private Grayscale(Fresh fresh, stirling.software.officeconvert.extract.BrotliBudget budget) {
        this.fresh = fresh;
        this.budget = budget;
    }

    /**
     * Pages come first, then the AcroForm, then the removal of Default* spaces and the output
     * intent. The removal has to follow the pages, because any page may still mark resources as
     * kept in colour.
     */
    static Applied apply(org.apache.pdfbox.pdmodel.PDDocument document, Fresh fresh)
            throws IOException {
        Grayscale grayscale =
                new Grayscale(fresh, stirling.software.officeconvert.extract.BrotliBudget.of(document));
        for (org.apache.pdfbox.pdmodel.PDPage page : document.getPages()) {
            // Called once per page, before any of that page's work.
            stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
            org.apache.pdfbox.cos.COSDictionary pageDictionary = page.getCOSObject();
            org.apache.pdfbox.pdmodel.PDResources resources = page.getResources();
            // The object to mark when page-level resources change: the resources if indirect, else
            // the page or the ancestor that holds them.
            org.apache.pdfbox.cos.COSBase pageHolder = holderOf(resources, pageDictionary);
            // The page dictionary holds the Group entry itself, so it is also the object marked
            // changed.
            grayscale.group(pageDictionary, pageDictionary);
            org.apache.pdfbox.cos.COSBase contents =
                    pageDictionary.getDictionaryObject(org.apache.pdfbox.cos.COSName.CONTENTS);
            // A single contents stream is rewritten in place; an array goes through contentArray,
            // which may replace it.
            if (contents instanceof org.apache.pdfbox.cos.COSStream stream) {
                grayscale.content(stream, resources, pageHolder);
            } else if (contents instanceof org.apache.pdfbox.cos.COSArray array) {
                grayscale.contentArray(array, pageDictionary, resources, pageHolder);
            }
            // Glyph procedures of Type 3 fonts in the page resources are converted even when no
            // text on the page uses them.
            grayscale.fonts(resources, pageHolder);
            if (pageDictionary.getDictionaryObject(org.apache.pdfbox.cos.COSName.ANNOTS)
                    instanceof org.apache.pdfbox.cos.COSArray annots) {
                for (int index = 0; index < annots.size(); index++) {
                    if (annots.getObject(index)
                            instanceof org.apache.pdfbox.cos.COSDictionary annotation) {
                        // An annotation reached through a reference is written on its own; a
                        // direct one lives inside the Annots array of the page, so the page is
                        // marked instead.
                        grayscale.annotation(
                                annotation,
                                annots.get(index) instanceof org.apache.pdfbox.cos.COSObject
                                        ? annotation
                                        : pageDictionary,
                                resources,
                                pageHolder);
                    }
                }
            }
        }
        org.apache.pdfbox.cos.COSDictionary catalog =
                document.getDocumentCatalog().getCOSObject();
        if (catalog.getDictionaryObject(org.apache.pdfbox.cos.COSName.ACRO_FORM)
                instanceof org.apache.pdfbox.cos.COSDictionary acroForm) {
            // The AcroForm's own DA is written with the AcroForm when it is indirect, otherwise
            // with the catalog that embeds it.
            grayscale.appearanceString(
                    acroForm,
                    catalog.getItem(org.apache.pdfbox.cos.COSName.ACRO_FORM)
                                    instanceof org.apache.pdfbox.cos.COSObject
                            ? acroForm
                            : catalog);
            if (acroForm.getDictionaryObject(org.apache.pdfbox.cos.COSName.FIELDS)
                    instanceof org.apache.pdfbox.cos.COSArray fields) {
                // Field DA strings are handled after the annotations, so merged field-widget
                // dictionaries already seen there are skipped.
                grayscale.fields(fields, acroForm);
            }
        }
        // Last, once every scope that stays in colour has been recorded.
        grayscale.dropUnusedDefaults();
        // Only a document that was changed needs its PDF/A output intent checked.
        if (!grayscale.changed.isEmpty() || !grayscale.images.isEmpty()) {
            // A document where neither changes nor images were recorded keeps its output intents
            // untouched.
            grayscale.pdfaIntent(catalog);
        }
        // Changed objects are copied into a list; the images set is passed on as it is.
        return new Applied(
                new java.util.ArrayList<>(grayscale.changed),
                grayscale.images,
                grayscale.unconverted);
    }

    // A PDF/A document without a GTS_PDFA1 output intent gets one: copied from
    // the first intent that has a destination profile, or else built on a new
    // sRGB profile.
    private void pdfaIntent(org.apache.pdfbox.cos.COSDictionary catalog) throws IOException {
        // A part number of zero means the catalog is not treated as PDF/A, and nothing is added.
        if (Roles.pdfaPart(catalog) == 0) {
            return;
        }
        // An OutputIntents entry that is missing or not an array leaves intents null; a new array
        // is then put in its place.
        org.apache.pdfbox.cos.COSBase raw =
                catalog.getDictionaryObject(
                        org.apache.pdfbox.cos.COSName.OUTPUT_INTENTS);
        org.apache.pdfbox.cos.COSArray intents =
                raw instanceof org.apache.pdfbox.cos.COSArray array ? array : null;
        // The first intent carrying a DestOutputProfile is the one copied; others are only scanned
        // for an existing GTS_PDFA1 intent.
        org.apache.pdfbox.cos.COSDictionary convertible = null;
        if (intents != null) {
            for (int index = 0; index < intents.size(); index++) {
                if (!(intents.getObject(index)
                        instanceof org.apache.pdfbox.cos.COSDictionary intent)) {
                    continue;
                }
                if (GTS_PDFA1.equals(
                        intent.getCOSName(org.apache.pdfbox.cos.COSName.S))) {
                    // A PDF/A intent is already there.
                    return;
                }
                if (convertible == null
                        && intent.getItem(DEST_OUTPUT_PROFILE) != null) {
                    convertible = intent;
                }
            }
        }
        // The new intent gets Type OutputIntent and S GTS_PDFA1; the profile and its descriptive
        // entries are filled in below.
        org.apache.pdfbox.cos.COSDictionary added = new org.apache.pdfbox.cos.COSDictionary();
        added.setItem(
                org.apache.pdfbox.cos.COSName.TYPE,
                org.apache.pdfbox.cos.COSName.getPDFName("OutputIntent"));
        added.setItem(org.apache.pdfbox.cos.COSName.S, GTS_PDFA1);
        if (convertible != null) {
            // The new intent takes the profile and its description from the
            // existing one.
            for (org.apache.pdfbox.cos.COSName kept :
                    new org.apache.pdfbox.cos.COSName[] {
                        OUTPUT_CONDITION,
                        OUTPUT_CONDITION_IDENTIFIER,
                        REGISTRY_NAME,
                        org.apache.pdfbox.cos.COSName.INFO,
                        DEST_OUTPUT_PROFILE
                    }) {
                // Only keys present on the source intent are copied, and the values are shared
                // with it.
                if (convertible.getItem(kept) != null) {
                    added.setItem(kept, convertible.getItem(kept));
                }
            }
        } else {
            // The new ICC profile comes from Java's built-in sRGB space, stored Flate-compressed
            // with N 3 for its three components.
            org.apache.pdfbox.cos.COSStream profile =
                    new org.apache.pdfbox.cos.COSStream();
            try (java.io.OutputStream out =
                    profile.createOutputStream(org.apache.pdfbox.cos.COSName.FLATE_DECODE)) {
                out.write(
                        java.awt.color.ICC_Profile.getInstance(
                                        java.awt.color.ICC_ColorSpace.CS_sRGB)
                                .getData());
            }
            profile.setInt(org.apache.pdfbox.cos.COSName.N, 3);
            added.setItem(OUTPUT_CONDITION_IDENTIFIER, new org.apache.pdfbox.cos.COSString(SRGB));
            added.setItem(org.apache.pdfbox.cos.COSName.INFO, new org.apache.pdfbox.cos.COSString(SRGB));
            added.setItem(REGISTRY_NAME, new org.apache.pdfbox.cos.COSString("http://www.color.org"));
            added.setItem(DEST_OUTPUT_PROFILE, fresh.add(profile));
        }
        // A missing array is created and put in the catalog, and the catalog is then the object
        // marked changed.
        if (intents == null) {
            intents = new org.apache.pdfbox.cos.COSArray();
            catalog.setItem(
                    org.apache.pdfbox.cos.COSName.OUTPUT_INTENTS, intents);
        }
        // The new intent is appended after any existing ones.
        intents.add(added);
        // A direct array is written with the catalog that holds it.
        changed.add(intents.getKey() != null ? intents : catalog);
    }

    // Walks the field tree breadth-first and rewrites each field's default
    // appearance string, visiting every field once.
    private void fields(org.apache.pdfbox.cos.COSArray roots,
            org.apache.pdfbox.cos.COSBase catalog) throws IOException {
        // Breadth-first queue of Fields and Kids arrays. visited both stops cycles in the Kids
        // chain and skips fields already handled as annotations.
        java.util.ArrayDeque<org.apache.pdfbox.cos.COSArray> pending = new java.util.ArrayDeque<>();
        pending.add(roots);
        while (!pending.isEmpty()) {
            org.apache.pdfbox.cos.COSArray array = pending.poll();
            for (int index = 0; index < array.size(); index++) {
                if (!(array.getObject(index)
                        instanceof org.apache.pdfbox.cos.COSDictionary field)
                        || !visited.add(field)) {
                    continue;
                }
                // An indirect field is written on its own; a direct one is written with the
                // dictionary passed as catalog, which apply gives as the AcroForm dictionary.
                appearanceString(
                        field,
                        array.get(index) instanceof org.apache.pdfbox.cos.COSObject
                                ? field
                                : catalog);
                // Kids are queued after the field itself, so parents are always rewritten before
                // their children.
                if (field.getDictionaryObject(org.apache.pdfbox.cos.COSName.KIDS)
                        instanceof org.apache.pdfbox.cos.COSArray kids) {
                    pending.add(kids);
                }
            }
        }
    }

    /**
     * Converts an annotation's colour arrays, its DA string and each appearance stream, once per
     * annotation.
     */
    private void annotation(
            org.apache.pdfbox.cos.COSDictionary annotation,
            org.apache.pdfbox.cos.COSBase annotationHolder,
            org.apache.pdfbox.pdmodel.PDResources pageResources,
            org.apache.pdfbox.cos.COSBase pageHolder)
            throws IOException {
        // Each annotation is processed once, even when it appears in the Annots arrays of several
        // pages.
        if (!visited.add(annotation)) {
            return;
        }
        boolean touched = false;
        // C is the annotation colour and IC the interior colour; BC and BG are the border and
        // background colours of a widget's MK dictionary.
        touched |= grayArray(annotation, org.apache.pdfbox.cos.COSName.C);
        touched |= grayArray(annotation, org.apache.pdfbox.cos.COSName.IC);
        if (annotation.getDictionaryObject(org.apache.pdfbox.cos.COSName.MK)
                instanceof org.apache.pdfbox.cos.COSDictionary mk) {
            touched |= grayArray(mk, org.apache.pdfbox.cos.COSName.BC);
            touched |= grayArray(mk, org.apache.pdfbox.cos.COSName.BG);
        }
        if (touched) {
            // Only the holder is recorded, because a direct annotation's changes live inside the
            // page dictionary.
            changed.add(annotationHolder);
        }
        appearanceString(annotation, annotationHolder);
        if (!(annotation.getDictionaryObject(org.apache.pdfbox.cos.COSName.AP)
                instanceof org.apache.pdfbox.cos.COSDictionary appearance)) {
            return;
        }
        // Appearance streams without resources of their own fall back to the
        // page's.
        for (org.apache.pdfbox.cos.COSName state :
                new org.apache.pdfbox.cos.COSName[] {
                    org.apache.pdfbox.cos.COSName.N,
                    org.apache.pdfbox.cos.COSName.R,
                    org.apache.pdfbox.cos.COSName.D
                }) {
            // Each appearance entry is a single stream or a dictionary of streams keyed by
            // appearance state; other values are ignored.
            org.apache.pdfbox.cos.COSBase entry = appearance.getDictionaryObject(state);
            if (entry instanceof org.apache.pdfbox.cos.COSStream form) {
                form(form, pageResources, pageHolder);
            } else if (entry instanceof org.apache.pdfbox.cos.COSDictionary states) {
                for (org.apache.pdfbox.cos.COSName stateKey : states.keySet()) {
                    if (states.getDictionaryObject(stateKey)
                            instanceof org.apache.pdfbox.cos.COSStream form) {
                        form(form, pageResources, pageHolder);
                    }
                }
            }
        }
    }

    // A colour array of three or four numbers is RGB or CMYK; it becomes a
    // single gray value.
    private boolean grayArray(
            org.apache.pdfbox.cos.COSDictionary dictionary,
            org.apache.pdfbox.cos.COSName key) {
        // Anything other than an array under the key is left alone.
        if (!(dictionary.getDictionaryObject(key)
                instanceof org.apache.pdfbox.cos.COSArray array)) {
            return false;
        }
        // One-component arrays are already gray, and empty ones mean transparent, so both are
        // kept.
        if (array.size() != 3 && array.size() != 4) {
            return false;
        }
        // An array with any non-number entry is left unchanged. [1 0 0] becomes [0.3]; CMYK [0 0 0
        // 1] becomes [0].
        float[] rgb = numbers(array);
        if (rgb == null) {
            return false;
        }
        org.apache.pdfbox.cos.COSArray gray = new org.apache.pdfbox.cos.COSArray();
        gray.add(
                new org.apache.pdfbox.cos.COSFloat(array.size() == 3 ? fromRgb(rgb) : fromCmyk(rgb)));
        // The key now holds a new one-element array; the old array is not modified.
        dictionary.setItem(key, gray);
        return true;
    }

    // A default appearance string is a small content stream; its colour
    // operators are rewritten like any other.
    private void appearanceString(
            org.apache.pdfbox.cos.COSDictionary field, org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Only a string DA is rewritten; any other type is left as it is.
        org.apache.pdfbox.cos.COSBase raw =
                field.getDictionaryObject(org.apache.pdfbox.cos.COSName.DA);
        if (!(raw instanceof org.apache.pdfbox.cos.COSString string)) {
            return;
        }
        // No resources are passed, so sh, gs, Do and pattern names inside the string are not
        // followed; only the colour operators themselves change.
        byte[] rewritten = rewrite(string.getBytes(), null, holder);
        if (rewritten != null) {
            field.setItem(org.apache.pdfbox.cos.COSName.DA, new org.apache.pdfbox.cos.COSString(rewritten));
            // The DA string itself is replaced, and the object marked is the holder, since the
            // field may be direct.
            changed.add(holder);
        }
    }

    // A form XObject executes with its own resources, falling back to the
    // caller's when it has none.
    private void form(
            org.apache.pdfbox.cos.COSStream stream,
            org.apache.pdfbox.pdmodel.PDResources callerResources,
            org.apache.pdfbox.cos.COSBase callerHolder)
            throws IOException {
        // Only checked here; content() marks the stream as visited.
        if (visited.contains(stream)) {
            return;
        }
        // Form XObjects reached again from other pages, forms or appearances are skipped by the
        // visited check.
        org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject form =
                new org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject(stream);
        // The holder follows the resources: the form's own ones are found through holderOf
        // starting at the form stream, while borrowed ones keep the caller's holder.
        org.apache.pdfbox.pdmodel.PDResources formResources =
                form.getResources() != null ? form.getResources() : callerResources;
        org.apache.pdfbox.cos.COSBase formHolder =
                form.getResources() != null
                        ? holderOf(formResources, stream)
                        : callerHolder;
        // A form's own transparency group is converted, and the form stream holds it, so the
        // stream is the object marked.
        group(stream, stream);
        // Fonts go before content, but both use the same resources, so the order only affects
        // which holder is recorded first.
        fonts(formResources, formHolder);
        content(stream, formResources, formHolder);
    }

    // Records a resources dictionary whose Default* colour spaces can go; they
    // are removed at the end unless some scope kept colour.
    private void dropDefaults(org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder) {
        // putIfAbsent returns null only for a dictionary not yet recorded, so the first holder is
        // kept and later calls change nothing.
        if (resources != null
                && defaultsToDrop.putIfAbsent(resources.getCOSObject(), resources)
                        == null) {
            defaultHolders.put(resources.getCOSObject(), holder);
        }
    }

    // Resources whose content still draws in colour keep their Default* spaces.
        private void keepDefaults(org.apache.pdfbox.pdmodel.PDResources resources) {
                // Marks a resources dictionary as still used by colour content, which keeps its
                // Default* spaces at the end.
                if (resources != null) {
                defaultsInUse.add(resources.getCOSObject());
                }
        }

        /**
         * Runs once at the end, when defaultsInUse is complete; removing earlier could strip
         * spaces that later colour content still needs.
         */
        private void dropUnusedDefaults() {
                for (java.util.Map.Entry<org.apache.pdfbox.cos.COSDictionary,
                                org.apache.pdfbox.pdmodel.PDResources> pending
                                : defaultsToDrop.entrySet()) {
                        // Dictionaries kept in colour are skipped; all others lose their Default*
                        // spaces.
                        if (!defaultsInUse.contains(pending.getKey())) {
                                removeDefaults(pending.getValue(), defaultHolders.get(pending.getKey()));
                        }
                }
        }

    // Removes DefaultGray, DefaultRGB and DefaultCMYK from a resources
    // dictionary's colour spaces, once per dictionary.
    private void removeDefaults(org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder) {
        // The resources dictionary goes into the shared visited set, so a dictionary reached twice
        // is handled once.
        if (resources == null || !visited.add(resources.getCOSObject())) {
            return;
        }
        // Only a dictionary ColorSpace entry is searched; with no entry, or a non-dictionary one,
        // nothing is removed.
        if (resources.getCOSObject().getDictionaryObject(
                org.apache.pdfbox.cos.COSName.COLORSPACE)
                instanceof org.apache.pdfbox.cos.COSDictionary spaces) {
            boolean removed = false;
            for (org.apache.pdfbox.cos.COSName key :
                    new org.apache.pdfbox.cos.COSName[] {DEFAULT_GRAY, DEFAULT_RGB, DEFAULT_CMYK}) {
                if (spaces.containsKey(key)) {
                    spaces.removeItem(key);
                    removed = true;
                }
            }
            if (removed) {
                // The object marked is the nearest one that is written on its own: the ColorSpace
                // dictionary, then the resources, then the recorded holder.
                changed.add(
                        spaces.getKey() != null
                                ? spaces
                                : resources.getCOSObject().getKey() != null
                                        ? resources.getCOSObject()
                                        : holder);
            }
        }
    }

    // The object to mark changed when something inside these resources changes:
    // the resources themselves when indirect, else the nearest dictionary up the
    // Parent chain that holds them, else the fallback.
    private static org.apache.pdfbox.cos.COSBase holderOf(
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSDictionary fallback) {
        // With no resources, the fallback is the only candidate.
        if (resources == null) {
            return fallback;
        }
        org.apache.pdfbox.cos.COSDictionary dictionary = resources.getCOSObject();
        // An object with a key is indirect and is written by itself, so it is its own holder.
        if (dictionary.getKey() != null) {
            return dictionary;
        }
        org.apache.pdfbox.cos.COSDictionary child = fallback;
        int depth = 0;
        // Walks Parent links from the fallback, looking for the dictionary whose Resources is this
        // exact object; the 64-step cap ends cyclic or very deep chains.
        while (child != null && depth < 64) {
            if (child.getDictionaryObject(org.apache.pdfbox.cos.COSName.RESOURCES)
                    == dictionary) {
                // Inherited resources sit on an ancestor page-tree node, and that node is the one
                // to write again.
                return child;
            }
            child =
                    child.getDictionaryObject(org.apache.pdfbox.cos.COSName.PARENT)
                            instanceof org.apache.pdfbox.cos.COSDictionary parent
                            ? parent
                            : null;
            depth++;
        }
        // When no ancestor holds them, the fallback is returned even though it does not contain
        // them directly.
        return fallback;
    }

    // The same for an entry of one resource category: the entry when indirect,
    // else the category dictionary when indirect, else the fallback.
    private static org.apache.pdfbox.cos.COSBase holderOf(
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSName category,
            org.apache.pdfbox.cos.COSDictionary object,
            org.apache.pdfbox.cos.COSBase fallback) {
        // Used for shadings, patterns and ExtGStates; an indirect entry is written on its own.
        if (object.getKey() != null) {
            return object;
        }
        // A direct entry inside an indirect category dictionary, such as Shading or Pattern, is
        // written with that dictionary.
        if (resources != null
                && resources.getCOSObject().getDictionaryObject(category)
                        instanceof org.apache.pdfbox.cos.COSDictionary registry
                && registry.getKey() != null) {
            return registry;
        }
        return fallback;
    }

    // A transparency group's colour space becomes DeviceGray.
    private void group(
            org.apache.pdfbox.cos.COSDictionary dictionary,
            org.apache.pdfbox.cos.COSBase holder) {
        if (!(dictionary.getDictionaryObject(org.apache.pdfbox.cos.COSName.GROUP)
                instanceof org.apache.pdfbox.cos.COSDictionary group)) {
            return;
        }
        // A group without CS, or one already DeviceGray, is not changed and not marked.
        if (group.getDictionaryObject(org.apache.pdfbox.cos.COSName.CS) == null
                || org.apache.pdfbox.cos.COSName.DEVICEGRAY.equals(
                        group.getDictionaryObject(org.apache.pdfbox.cos.COSName.CS))) {
            return;
        }
        // The holder passed in is marked, which is the page or form that contains the Group entry.
        group.setItem(org.apache.pdfbox.cos.COSName.CS, org.apache.pdfbox.cos.COSName.DEVICEGRAY);
        changed.add(holder);
    }

    // Type 3 glyph procedures are content streams and are rewritten like one,
    // each font once.
    private void fonts(org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Resources may be null when a page or form has none; there is then nothing to look up.
        if (resources == null) {
            return;
        }
        // A font that fails to load is skipped and not counted as unconverted.
        for (org.apache.pdfbox.cos.COSName name : resources.getFontNames()) {
            org.apache.pdfbox.pdmodel.font.PDFont font;
            try {
                font = resources.getFont(name);
            } catch (IOException | RuntimeException ignored) {
                continue;
            }
            // Non-Type 3 fonts, fonts seen before and fonts without CharProcs are skipped. The
            // visited add happens before any glyph is read, which also ends recursion through
            // fonts that refer to themselves.
            if (!(font instanceof org.apache.pdfbox.pdmodel.font.PDType3Font type3)
                    || !visited.add(type3.getCOSObject())
                    || type3.getCharProcs() == null) {
                continue;
            }
            org.apache.pdfbox.pdmodel.PDResources fontResources =
                    type3.getResources() != null ? type3.getResources() : resources;
            // A font with its own resources gets a holder found from them, starting from the font
            // dictionary if indirect, else the caller's holder if it is a dictionary, else the
            // font dictionary.
            org.apache.pdfbox.cos.COSBase fontHolder =
                    type3.getResources() != null
                            ? holderOf(
                                    fontResources,
                                    type3.getCOSObject().getKey() != null
                                            ? type3.getCOSObject()
                                            : holder instanceof org.apache.pdfbox.cos.COSDictionary
                                                    ? (org.apache.pdfbox.cos.COSDictionary) holder
                                                    : type3.getCOSObject())
                            : holder;
            // When the font has separate resources, Type 3 fonts in those are handled too; visited
            // stops the recursion.
            if (fontResources != resources) {
                fonts(fontResources, fontHolder);
            }
            // Every glyph procedure is rewritten with the font's resources, each stream once
            // through content.
            for (org.apache.pdfbox.cos.COSName glyph : type3.getCharProcs().keySet()) {
                if (type3.getCharProcs().getDictionaryObject(glyph)
                        instanceof org.apache.pdfbox.cos.COSStream glyphStream) {
                    content(glyphStream, fontResources, fontHolder);
                }
            }
        }
    }

    // A contents array is first rewritten stream by stream. When any part
    // fails, for instance because an operator spans two streams, the parts are
    // joined and rewritten as one new contents stream instead.
        private void contentArray(
                        org.apache.pdfbox.cos.COSArray array,
                        org.apache.pdfbox.cos.COSDictionary dictionary,
                        org.apache.pdfbox.pdmodel.PDResources resources,
                        org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Nothing is written until every part has been tried.
        java.util.List<org.apache.pdfbox.cos.COSStream> streams =
                new java.util.ArrayList<>();
        // Entries of the array that are not streams are ignored and play no part in the join.
        for (int index = 0; index < array.size(); index++) {
            if (array.getObject(index)
                    instanceof org.apache.pdfbox.cos.COSStream stream) {
                streams.add(stream);
            }
        }
        java.util.List<byte[]> parts = new java.util.ArrayList<>();
        java.util.List<byte[]> rewritten = new java.util.ArrayList<>();
        // Set when any single part fails to parse or leaves dangling operands.
        boolean everyFailed = false;
        // Saved so the counts made while trying parts one by one can be undone if the joined
        // rewrite replaces them.
        int unconvertedBefore = unconverted;
        // Quiet mode keeps per-part failures out of the count, since a part may fail only because
        // an operator spans two parts.
        quiet = true;
        try {
            for (org.apache.pdfbox.cos.COSStream stream : streams) {
                // A part that cannot be decoded is counted, and the whole array is left unchanged.
                byte[] picture =
                        Recoder.decoded(stream, budget);
                if (picture == null) {
                    unconverted++;
                    return;
                }
                parts.add(picture);
                rewritten.add(
                        visited.contains(stream) ? null : rewrite(picture, resources, holder));
                // failed is reset by each rewrite, so it is read straight after each call and
                // OR-ed in.
                everyFailed |= failed;
            }
        } finally {
            quiet = false;
        }
        // Every part rewrote cleanly, so each keeps its own stream.
        if (!everyFailed) {
            for (int index = 0; index < streams.size(); index++) {
                org.apache.pdfbox.cos.COSStream stream = streams.get(index);
                // Parts are marked visited only now; a part with no colour operators yields null
                // and keeps its data.
                if (visited.add(stream) && rewritten.get(index) != null) {
                    overwrite(stream, rewritten.get(index));
                    changed.add(stream);
                }
            }
            dropDefaults(resources, holder);
            return;
        }
        // Otherwise the joined parts are rewritten as a single stream, counted
        // afresh.
        unconverted = unconvertedBefore;
        // Example: a first part ending in "1 0 0" and a second starting with "rg" each fail alone,
        // and the joined "1 0 0\nrg" becomes "0.3 g".
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.write(part);
            // A newline after each part keeps the last token of one part from merging with the
            // first of the next.
            joined.write('\n');
        }
        // This rewrite runs outside quiet mode, so a failure of the joined content is counted
        // once.
        byte[] replaced = rewrite(joined.toByteArray(), resources, holder);
        // Null means either nothing to convert or a failure; only the first allows the Default*
        // spaces to go.
        if (replaced == null) {
            if (!failed) {
                dropDefaults(resources, holder);
            }
            return;
        }
        // The joined result is written as a new unfiltered stream, and the original part streams
        // are left untouched.
        org.apache.pdfbox.cos.COSStream combined =
                new org.apache.pdfbox.cos.COSStream();
        try (java.io.OutputStream out = combined.createOutputStream()) {
            out.write(replaced);
        }
        // The Contents entry now holds what fresh.add returns for the new stream, in place of the
        // array.
        dictionary.setItem(org.apache.pdfbox.cos.COSName.CONTENTS, fresh.add(combined));
        changed.add(dictionary);
        if (!failed) {
            dropDefaults(resources, holder);
        }
    }

    // Replaces a stream's data with the given content, Flate-compressed.
    private static void overwrite(org.apache.pdfbox.cos.COSStream stream, byte[] content)
            throws IOException {
        // Decode parameters and the decoded length belong to the old data.
        stream.removeItem(org.apache.pdfbox.cos.COSName.DECODE_PARMS);
        // Writing through createOutputStream with FlateDecode sets that as the stream's filter,
        // replacing the old filter chain.
        stream.removeItem(DECODED_LENGTH);
        try (java.io.OutputStream out =
                stream.createOutputStream(org.apache.pdfbox.cos.COSName.FLATE_DECODE)) {
            out.write(content);
        }
    }

    // A stream is rewritten once, however many pages or forms reach it.
    private void content(
            org.apache.pdfbox.cos.COSStream stream,
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // The visited check comes first, so a stream whose rewrite fails is not retried when
        // another page or form reaches it.
        if (!visited.add(stream)) {
            return;
        }
        byte[] decoded =
                Recoder.decoded(stream, budget);
        // A stream that cannot be decoded is counted and left alone; failed is not set, so the
        // default spaces are not released either.
        if (decoded == null) {
            unconverted++;
            return;
        }
        // With null, the stream's data is kept as it was and the stream is not marked.
        byte[] out = rewrite(decoded, resources, holder);
        if (out != null) {
            overwrite(stream, out);
            changed.add(stream);
        }
        // A stream that could not be rewritten may still draw in the default
        // spaces, so they are only marked for removal after a clean rewrite.
        if (!failed) {
            dropDefaults(resources, holder);
        }
    }

    /**
     * Colour-space state of one content stream. A null space means no operand conversion applies:
     * after g, rg or k, after a gray space, or after an unreadable one.
     */
    private static final class State {
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace fill;
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace stroke;
        // Whether the current space is a Pattern space; the Under fields hold
        // its underlying space.
        boolean fillPattern;
        /**
         * Only fill and stroke track pattern mode separately, because cs and CS set them apart.
         */
        boolean strokePattern;
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace fillUnder;
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace strokeUnder;

        /**
         * q saves a copy so that later changes do not reach the saved state.
         */
        State copy() {
            State copy = new State();
            copy.fill = this.fill;
            copy.stroke = this.stroke;
            copy.fillPattern = this.fillPattern;
            copy.strokePattern = this.strokePattern;
            copy.fillUnder = this.fillUnder;
            copy.strokeUnder = this.strokeUnder;
            return copy;
        }
    }

    /**
     * Returns the recoloured stream, or {@code null} to keep it as it is: when
     * nothing changed or the stream could not be parsed.
     */
    private byte[] rewrite(
            byte[] content,
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Reset on every call, so failed always describes the latest rewrite.
        failed = false;
        List<Object> tokens;
        try {
            // The whole stream is tokenised up front; any parse error other than an interruption
            // leaves it unchanged.
            tokens = new org.apache.pdfbox.pdfparser.PDFStreamParser(content).parse();
        } catch (IOException | RuntimeException ignored) {
            // Interruption is passed on; any other parse error keeps the stream.
            if (ignored instanceof java.io.InterruptedIOException interrupted) {
                throw interrupted;
            }
            fail();
            return null;
        }
        // Output keeps the order of the input, with replacements spliced in where each operator
        // was.
        List<Object> output = new ArrayList<>(tokens.size());
        List<org.apache.pdfbox.cos.COSBase> operands = new ArrayList<>();
        // Each call starts with all spaces unknown; state does not carry from the caller into a
        // form or glyph stream.
        State graphics = new State();
        java.util.ArrayDeque<State> stack = new java.util.ArrayDeque<>();
        boolean touched = false;
        // Operands build up until an operator arrives, and then the operator and its operands are
        // handled as one.
        for (Object token : tokens) {
            if (token instanceof org.apache.pdfbox.cos.COSBase operand) {
                operands.add(operand);
                continue;
            }
            if (!(token instanceof org.apache.pdfbox.contentstream.operator.Operator operator)) {
                continue;
            }
            // A replacement list includes its own operator, so the original operands and operator
            // are dropped.
            List<Object> replacement =
                    convert(operator, operands, graphics, stack, resources, holder);
            if (replacement != null) {
                output.addAll(replacement);
                touched = true;
            } else {
                output.addAll(operands);
                output.add(operator);
            }
            operands.clear();
        }
        // Dangling operands mean the stream is malformed; it is kept as it was.
        if (!operands.isEmpty()) {
            fail();
            return null;
        }
        // Returning null when nothing changed spares callers rewriting identical data.
        if (!touched) {
            return null;
        }
        // ContentStreamWriter writes the tokens back out, including inline images carried on BI
        // operators.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(content.length);
        new org.apache.pdfbox.pdfwriter.ContentStreamWriter(out).writeTokens(output);
        return out.toByteArray();
    }

    /** A replacement token sequence, or {@code null} to keep the operator. */
    private List<Object> convert(
            org.apache.pdfbox.contentstream.operator.Operator operator,
            List<org.apache.pdfbox.cos.COSBase> operands,
            State graphics,
            java.util.ArrayDeque<State> stack,
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Every case returns either a full replacement or null, which keeps the operator and its
        // operands as parsed.
        String name = operator.getName();
        return switch (name) {
            // The colour spaces are saved and restored with the graphics state.
            case "q" -> {
                // Only the colour-space fields are saved; the rest of the graphics state is not
                // tracked.
                stack.push(graphics.copy());
                yield null;
            }
            case "Q" -> {
                // A Q without a matching q leaves the state as it is.
                if (!stack.isEmpty()) {
                    State saved = stack.pop();
                    graphics.fill = saved.fill;
                    graphics.stroke = saved.stroke;
                    graphics.fillPattern = saved.fillPattern;
                    graphics.strokePattern = saved.strokePattern;
                    graphics.fillUnder = saved.fillUnder;
                    graphics.strokeUnder = saved.strokeUnder;
                }
                yield null;
            }
            case "rg", "RG" -> {
                // "1 0 0 rg" becomes "0.3 g". The space is set to null because the converted
                // colour is already gray, and it stays null even when the operands do not fit and
                // rg is kept.
                float[] color = numbers(operands, 3);
                setSpace(graphics, name.equals("rg"), null, false);
                yield color == null ? null : gray(fromRgb(color), name.equals("rg") ? "g" : "G");
            }
            case "k", "K" -> {
                // "0 0 0 1 k" becomes "0 g", since the black ink alone reaches the limit of one
                // before complementing.
                float[] color = numbers(operands, 4);
                setSpace(graphics, name.equals("k"), null, false);
                yield color == null
                        ? null
                        : gray(fromCmyk(color), name.equals("k") ? "g" : "G");
            }
            case "g", "G" -> {
                // DeviceGray colour needs no conversion; only the tracked space is cleared.
                setSpace(graphics, name.equals("g"), null, false);
                yield null;
            }
            case "cs", "CS" -> colourSpace(operands, graphics, name.equals("cs"), resources, holder);
            // sc and scn set the fill colour; SC and SCN set the stroke colour.
            case "sc", "scn", "SC", "SCN" -> colour(
                    operator,
                    operands,
                    graphics,
                    name.equals("sc") || name.equals("scn"),
                    resources,
                    holder);
            case "sh" -> {
                // The shading itself is converted; the operator stays.
                if (operands.size() == 1
                        && operands.get(0) instanceof org.apache.pdfbox.cos.COSName shName
                        && resources != null) {
                    // A shading that fails to load is skipped without being counted.
                    org.apache.pdfbox.pdmodel.graphics.shading.PDShading shading =
                            safeShading(resources, shName);
                    if (shading != null) {
                        shading(
                                shading,
                                holderOf(
                                        resources,
                                        org.apache.pdfbox.cos.COSName.SHADING,
                                        shading.getCOSObject(),
                                        holder));
                    }
                }
                yield null;
            }
            case "gs" -> {
                if (operands.size() == 1
                        && operands.get(0) instanceof org.apache.pdfbox.cos.COSName gsName
                        && resources != null) {
                    // The resources of the current scope are passed, so a soft-mask group without
                    // its own resources uses them.
                    graphicsState(resources, gsName, holder);
                }
                yield null;
            }
            case "Do" -> {
                if (operands.size() == 1
                        && operands.get(0) instanceof org.apache.pdfbox.cos.COSName xName
                        && resources != null) {
                    xobject(resources, xName, holder);
                }
                yield null;
            }
            // An inline image is rebuilt as 8-bit gray; the replacement is a single BI operator.
            case "BI" -> inlineImage(operator, resources);
            default -> null;
        };
    }

    /**
     * Clearing the Under field means a new cs always starts pattern mode without an underlying
     * space.
     */
    private static void setSpace(
            State graphics,
            boolean fill,
            org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace space,
            boolean pattern) {
        if (fill) {
            graphics.fill = space;
            graphics.fillPattern = pattern;
            graphics.fillUnder = null;
        } else {
            graphics.stroke = space;
            graphics.strokePattern = pattern;
            graphics.strokeUnder = null;
        }
    }

    /**
     * Handles cs and CS: a pattern space keeps its operator, a gray space is left alone, and any
     * other space is replaced by DeviceGray.
     */
    private List<Object> colourSpace(
            List<org.apache.pdfbox.cos.COSBase> operands,
            State graphics,
            boolean fill,
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Operand lists other than one name are kept as they are, and the state is left unchanged.
        if (operands.size() != 1
                || !(operands.get(0) instanceof org.apache.pdfbox.cos.COSName spaceName)) {
            return null;
        }
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace space;
        try {
            // The name is resolved through the current resources; device names need no lookup.
            space = org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace.create(spaceName, resources);
        } catch (IOException | RuntimeException ignored) {
            if (ignored instanceof java.io.InterruptedIOException interrupted) {
                throw interrupted;
            }
            // An unreadable space stays as it is.
            unconverted++;
            // After an unreadable space the state is null, so the sc operands that follow are
            // kept.
            setSpace(graphics, fill, null, false);
            return null;
        }
        // The cs operator stays for a Pattern space; its underlying space, if
        // any, becomes DeviceGray in the resources.
        if (space instanceof org.apache.pdfbox.pdmodel.graphics.color.PDPattern pattern) {
            // Pattern mode makes colour treat the last sc operand as a pattern name.
            setSpace(graphics, fill, null, true);
            org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace under =
                    pattern.getUnderlyingColorSpace();
            // The ColorSpace dictionary of the current resources, or null when there is none.
            org.apache.pdfbox.cos.COSDictionary spaces =
                    resources == null
                            ? null
                            : resources.getCOSObject().getDictionaryObject(
                                            org.apache.pdfbox.cos.COSName.COLORSPACE)
                                            instanceof org.apache.pdfbox.cos.COSDictionary dict
                                            ? dict
                                            : null;
            // The resources entry as written, which may be a replacement from an earlier stream.
            org.apache.pdfbox.cos.COSBase original =
                    spaces == null ? null : spaces.getDictionaryObject(spaceName);
            // An entry converted earlier still knows the space it replaced, so
            // later colour operands can be converted from it.
            if (original instanceof org.apache.pdfbox.cos.COSArray converted
                    && grayPatterns.containsKey(converted)) {
                // PDFBox would now report DeviceGray as the underlying space, so the space
                // recorded earlier is used instead, and the colour operands still convert.
                under = grayPatterns.get(converted);
            } else if (under != null
                    && !(under instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray)
                    && original instanceof org.apache.pdfbox.cos.COSArray) {
                // The entry becomes [/Pattern /DeviceGray].
                org.apache.pdfbox.cos.COSArray kept = new org.apache.pdfbox.cos.COSArray();
                // Only array entries, which carry an underlying space, are rewritten, and one that
                // is already gray stays as it is.
                kept.add(org.apache.pdfbox.cos.COSName.PATTERN);
                kept.add(org.apache.pdfbox.cos.COSName.DEVICEGRAY);
                spaces.setItem(spaceName, kept);
                grayPatterns.put(kept, under);
                changed.add(
                        spaces.getKey() != null
                                ? spaces
                                : resources.getCOSObject().getKey() != null
                                        ? resources.getCOSObject()
                                        : holder);
            }
            // The underlying space may be null for a coloured pattern space; colour then keeps any
            // operands before the name.
            if (fill) {
                graphics.fillUnder = under;
            } else {
                graphics.strokeUnder = under;
            }
            return null;
        }
        // A single-component ICCBased space counts as gray, just like DeviceGray and CalGray.
        boolean isGray =
                space instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray
                        || (space.getNumberOfComponents() == 1
                                && org.apache.pdfbox.cos.COSName.ICCBASED
                                        .getName()
                                        .equals(space.getName()));
        boolean isCalGray =
                org.apache.pdfbox.cos.COSName.CALGRAY.getName().equals(space.getName());
        if (isGray || isCalGray) {
            setSpace(graphics, fill, null, false);
            return null;
        }
        // Any other space is replaced by DeviceGray, starting at the gray of its
        // initial colour.
        setSpace(graphics, fill, space, false);
        // The replacement is "/DeviceGray cs", or CS for stroke, in place of the original name.
        List<Object> replacement = new ArrayList<>(4);
        replacement.add(org.apache.pdfbox.cos.COSName.DEVICEGRAY);
        replacement.add(
                org.apache.pdfbox.contentstream.operator.Operator.getOperator(fill ? "cs" : "CS"));
        // The initial colour need not be black, so a non-black one is set
        // explicitly.
        float[] initial = space.getInitialColor().getComponents();
        // For DeviceRGB the initial [0 0 0] gives gray 0, and for DeviceCMYK [0 0 0 1] gives 0
        // too, so neither needs a following sc.
        float gray = toGray(space, initial);
        if (gray != 0) {
            replacement.add(new org.apache.pdfbox.cos.COSFloat(gray));
            replacement.add(
                    org.apache.pdfbox.contentstream.operator.Operator.getOperator(fill ? "sc" : "SC"));
        }
        return replacement;
    }

    private List<Object> colour(
            org.apache.pdfbox.contentstream.operator.Operator operator,
            List<org.apache.pdfbox.cos.COSBase> operands,
            State graphics,
            boolean fill,
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // In pattern mode the operands are zero or more colour values followed by a pattern name.
        if (fill ? graphics.fillPattern : graphics.strokePattern) {
            // The trailing name selects a pattern, which is converted; colour
            // operands before it are in the underlying space.
            if (operands.isEmpty()
                    || !(operands.get(operands.size() - 1)
                                    instanceof org.apache.pdfbox.cos.COSName patternName)
                    || resources == null) {
                // Without a trailing name, or without resources to look it up, the operator is
                // kept.
                return null;
            }
            // The pattern is converted whether or not the operands change, so its cells or shading
            // are gray too.
            pattern(resources, patternName, holder);
            org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace alternate =
                    fill ? graphics.fillUnder : graphics.strokeUnder;
            // A bare name selects a coloured pattern, and values already in DeviceGray need no
            // change; both are kept.
            if (operands.size() <= 1
                    || alternate instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray) {
                return null;
            }
            // The value count must equal the underlying space's component count, or the operator
            // is kept and counted.
            float[] under =
                    alternate == null
                            ? null
                            : numbers(
                                    operands.subList(0, operands.size() - 1),
                                    alternate.getNumberOfComponents());
            if (under == null) {
                // Operands that don't fit the underlying space are kept.
                unconverted++;
                return null;
            }
            // "1 0 0 /P1 scn" with an RGB underlying space becomes "0.3 /P1 scn", in line with the
            // [/Pattern /DeviceGray] entry.
            List<Object> replacement = new ArrayList<>(3);
            replacement.add(new org.apache.pdfbox.cos.COSFloat(toGray(alternate, under)));
            replacement.add(patternName);
            replacement.add(operator);
            return replacement;
        }
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace space =
                fill ? graphics.fill : graphics.stroke;
        // A null space means the current colour is already gray or cannot be read.
        if (space == null) {
            return null;
        }
        // The operand count must match the space exactly, and every operand must be a number.
        float[] values = numbers(operands, space.getNumberOfComponents());
        if (values == null) {
            // Operands that don't fit the space are kept.
            unconverted++;
            return null;
        }
        // scn becomes sc and SCN becomes SC, since DeviceGray takes one plain value.
        return gray(toGray(space, values), operator.getName().startsWith("s") ? "sc" : "SC");
    }

    /**
     * Returns the gray of one colour given in the space's components, in [0, 1] and rounded by
     * clamp.
     */
    private static float toGray(
            org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace space, float[] values)
            throws IOException {
        // Device spaces are converted directly, any other through RGB.
        if (space instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB) {
            // Device spaces skip toRGB, so no colour management enters into their gray.
            return fromRgb(values);
        }
        if (space instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK) {
            return fromCmyk(values);
        }
        // Any other space, such as Lab, ICCBased or Separation, is turned into RGB by PDFBox
        // first.
        return fromRgb(space.toRGB(values));
    }

    // Luma weights for red, green and blue.
    private static float fromRgb(float[] rgb) {
        // Example: RGB (0.2, 0.4, 0.6) gives 0.06 + 0.236 + 0.066 = 0.362.
        return clamp(0.3F * rgb[0] + 0.59F * rgb[1] + 0.11F * rgb[2]);
    }

    // The same weights on the inks plus black, then complemented.
    private static float fromCmyk(float[] cmyk) {
        // Example: C 0.5 and no other ink gives 1 - 0.15 = 0.85; any K of 1 gives 0.
        return clamp(
                1.0F - Math.min(1.0F, 0.3F * cmyk[0] + 0.59F * cmyk[1] + 0.11F * cmyk[2] + cmyk[3]));
    }

    /**
     * Example: 0.36219 becomes 0.3622, and values below 0 or above 1 are pinned to 0 and 1.
     */
    private static float clamp(float value) {
        // Clamped to [0, 1] and rounded to four decimal places.
        return Math.round(Math.max(0, Math.min(1, value)) * 10000) / 10000F;
    }

    /**
     * Builds the two-token replacement of one gray value followed by its operator.
     */
    private static List<Object> gray(float value, String operator) {
        List<Object> tokens = new ArrayList<>(2);
        tokens.add(new org.apache.pdfbox.cos.COSFloat(value));
        tokens.add(org.apache.pdfbox.contentstream.operator.Operator.getOperator(operator));
        return tokens;
    }

    /**
     * Returns null unless there are exactly expected operands and all are numbers.
     */
    private static float[] numbers(List<org.apache.pdfbox.cos.COSBase> operands, int expected) {
        if (operands.size() != expected) {
            return null;
        }
        float[] values = new float[expected];
        for (int index = 0; index < expected; index++) {
            if (!(operands.get(index) instanceof org.apache.pdfbox.cos.COSNumber number)) {
                return null;
            }
            values[index] = number.floatValue();
        }
        return values;
    }

    /**
     * Reads every entry of an array of any length, or returns null if any entry is not a number.
     */
    private static float[] numbers(org.apache.pdfbox.cos.COSArray array) {
        float[] values = new float[array.size()];
        for (int index = 0; index < values.length; index++) {
            if (!(array.getObject(index) instanceof org.apache.pdfbox.cos.COSNumber number)) {
                return null;
            }
            values[index] = number.floatValue();
        }
        return values;
    }

    // An ExtGState's transfer functions, soft-mask backdrop and soft-mask group
    // are converted, each state once.
    private void graphicsState(
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSName name,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Missing ExtGState dictionaries, entries that are not dictionaries, and states seen
        // before are skipped.
        if (!(resources.getCOSObject().getDictionaryObject(
                        org.apache.pdfbox.cos.COSName.EXT_G_STATE)
                        instanceof org.apache.pdfbox.cos.COSDictionary gsMap)
                || !(gsMap.getDictionaryObject(name)
                        instanceof org.apache.pdfbox.cos.COSDictionary gs)
                || !visited.add(gs)) {
            return;
        }
        // The holder follows the same rule as shadings: the state itself if indirect, then the
        // ExtGState dictionary, then the caller's holder.
        org.apache.pdfbox.cos.COSBase gsHolder =
                holderOf(resources, org.apache.pdfbox.cos.COSName.EXT_G_STATE, gs, holder);
        // Transfer functions given per colour component become the identity.
        for (org.apache.pdfbox.cos.COSName transfer :
                new org.apache.pdfbox.cos.COSName[] {
                    org.apache.pdfbox.cos.COSName.TR, org.apache.pdfbox.cos.COSName.TR2
                }) {
            // Only array values count as per-component functions; a single function or a name is
            // left alone.
            if (gs.getDictionaryObject(transfer) instanceof org.apache.pdfbox.cos.COSArray) {
                gs.setItem(transfer, org.apache.pdfbox.cos.COSName.IDENTITY);
                changed.add(gsHolder);
            }
        }
        // A soft mask given as a dictionary is converted; the name None is not a dictionary and is
        // skipped.
        if (gs.getDictionaryObject(org.apache.pdfbox.cos.COSName.SMASK)
                instanceof org.apache.pdfbox.cos.COSDictionary smask) {
            org.apache.pdfbox.cos.COSBase smaskHolder =
                    smask.getKey() != null ? smask : gsHolder;
            // A backdrop array of three or four numbers becomes a single gray value.
            if (grayArray(smask, org.apache.pdfbox.cos.COSName.BC)) {
                changed.add(smaskHolder);
            }
            // The group falls back to the resources of the scope that set it.
            if (smask.getDictionaryObject(org.apache.pdfbox.cos.COSName.G)
                    instanceof org.apache.pdfbox.cos.COSStream group) {
                // The group form is converted like any other form, so its colour content, own
                // group space and fonts all turn gray.
                form(group, resources, smaskHolder);
            }
        }
    }

    private void xobject(
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSName name,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        org.apache.pdfbox.pdmodel.graphics.PDXObject object;
        try {
            // XObjects that fail to load are skipped without being counted.
            object = resources.getXObject(name);
        } catch (IOException | RuntimeException ignored) {
            if (ignored instanceof java.io.InterruptedIOException interrupted) {
                throw interrupted;
            }
            return;
        }
        if (object instanceof org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject image) {
            // Images are only collected; form XObjects are followed.
            images.add(image.getCOSObject());
        } else if (object instanceof org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject form) {
            form(form.getCOSObject(), resources, holder);
        }
    }

    private void pattern(
            org.apache.pdfbox.pdmodel.PDResources resources,
            org.apache.pdfbox.cos.COSName name,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern p;
        try {
            // Patterns that fail to load are skipped without being counted.
            p = resources.getPattern(name);
        } catch (IOException | RuntimeException ignored) {
            if (ignored instanceof java.io.InterruptedIOException interrupted) {
                throw interrupted;
            }
            return;
        }
        // A tiling pattern is a content stream, and it is converted with its own resources when it
        // has them.
        if (p instanceof org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern tiling
                && tiling.getCOSObject() instanceof org.apache.pdfbox.cos.COSStream stream) {
            org.apache.pdfbox.pdmodel.PDResources patternResources =
                    tiling.getResources() != null ? tiling.getResources() : resources;
            org.apache.pdfbox.cos.COSBase patternHolder =
                    tiling.getResources() != null
                            ? holderOf(patternResources, stream)
                            : holder;
            // As for forms, glyph procedures go before the cell content, and each stream is
            // handled once.
            fonts(patternResources, patternHolder);
            content(stream, patternResources, patternHolder);
        } else if (p
                instanceof org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern
                        shading) {
            // A shading pattern's shading is marked with the pattern's holder unless the shading
            // is indirect itself.
            org.apache.pdfbox.cos.COSBase patternHolder =
                    holderOf(
                            resources,
                            org.apache.pdfbox.cos.COSName.PATTERN,
                            shading.getCOSObject(),
                            holder);
            org.apache.pdfbox.pdmodel.graphics.shading.PDShading inner = safeShading(shading);
            if (inner != null) {
                shading(
                        inner,
                        inner.getCOSObject().getKey() != null
                                ? inner.getCOSObject()
                                : patternHolder);
            }
        }
    }

    /**
     * Shading lookups that fail give null, and the sh operator is then left alone.
     */
    private static org.apache.pdfbox.pdmodel.graphics.shading.PDShading safeShading(
            org.apache.pdfbox.pdmodel.PDResources resources, org.apache.pdfbox.cos.COSName name) {
        try {
            return resources.getShading(name);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Same for the shading inside a shading pattern.
     */
    private static org.apache.pdfbox.pdmodel.graphics.shading.PDShading safeShading(
            org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern pattern) {
        try {
            return pattern.getShading();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    // Converts a shading once: its function is replaced by a sampled DeviceGray
    // function, or, for a mesh without one, its vertex colours are rewritten.
    private void shading(
            org.apache.pdfbox.pdmodel.graphics.shading.PDShading shading,
            org.apache.pdfbox.cos.COSBase holder)
            throws IOException {
        // Checked first, so a shading reached from both sh and a pattern is converted once.
        if (!visited.add(shading.getCOSObject())) {
            return;
        }
        org.apache.pdfbox.cos.COSDictionary dictionary = shading.getCOSObject();
        org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace space;
        try {
            // A colour space that cannot be read is counted and the shading kept.
            space = shading.getColorSpace();
        } catch (IOException | RuntimeException ignored) {
            unconverted++;
            return;
        }
        // Shadings that are already gray, or without a space, are left unchanged and not counted.
        if (space == null
                || space instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray
                || (space.getNumberOfComponents() == 1
                        && org.apache.pdfbox.cos.COSName.ICCBASED
                                .getName()
                                .equals(space.getName()))) {
            return;
        }
        // Without a readable function, only mesh shadings can be converted,
        // inside their data.
        org.apache.pdfbox.pdmodel.common.function.PDFunction function;
        // A function that fails to load is treated like a missing one.
        try {
            function = shading.getFunction();
        } catch (IOException | RuntimeException ignored) {
            function = null;
        }
        if (function == null) {
            // Types 4 to 7 keep their colours in the stream data, so mesh rewrites them; other
            // types without a function are counted.
            if (shading.getShadingType() >= 4
                    && dictionary instanceof org.apache.pdfbox.cos.COSStream data
                    && mesh(data, space)) {
                changed.add(data);
            } else {
                unconverted++;
            }
            return;
        }
        // Function-based shadings (type 1) take two inputs, the others one; the
        // function is sampled evenly over its domain.
        int inputs = shading.getShadingType() == 1 ? 2 : 1;
        // Domain holds min and max per input, and the same array is written as the new function's
        // Domain.
        float[] domain = new float[2 * inputs];
        for (int input = 0; input < inputs; input++) {
            domain[2 * input] = function.getDomainForInput(input).getMin();
            domain[2 * input + 1] = function.getDomainForInput(input).getMax();
        }
        // One input gives 256 samples; two inputs give 64 by 64 = 4096.
        int dimension = inputs == 1 ? SAMPLES_1D : SAMPLES_2D;
        byte[] samples = new byte[inputs == 1 ? dimension : dimension * dimension];
        float[] input = new float[inputs];
        for (int index = 0; index < samples.length; index++) {
            for (int component = 0; component < inputs; component++) {
                // The first input varies fastest: index 65 on a 64 grid gives steps 1 and 1, each
                // 1/63 of its domain.
                int step = component == 0 ? index % dimension : index / dimension;
                // With a domain of [0 1] and 256 samples, index 255 gives 255 / 255 = 1, so both
                // ends of the domain are sampled.
                input[component] =
                        domain[2 * component]
                                + (domain[2 * component + 1] - domain[2 * component])
                                        * step
                                        / (dimension - 1);
            }
            float gray;
            try {
                // Nothing has been written to the shading yet, so a failure here leaves it whole,
                // though it is counted.
                gray = toGray(space, shading.evalFunction(input));
            } catch (IOException | RuntimeException ignored) {
                unconverted++;
                return;
            }
            // The gray is scaled to 0..255 and rounded: 0.3 gives 76.5 and then 77.
            samples[index] = (byte) Math.round(gray * 255);
        }
        // A type 0 sampled function with 8-bit samples.
        org.apache.pdfbox.cos.COSStream stream = new org.apache.pdfbox.cos.COSStream();
        // The new function has a Range of [0 1], Size equal to dimension per input, and 8 bits per
        // sample.
        stream.setInt(org.apache.pdfbox.cos.COSName.FUNCTION_TYPE, 0);
        org.apache.pdfbox.cos.COSArray domainArray = new org.apache.pdfbox.cos.COSArray();
        domainArray.setFloatArray(domain);
        stream.setItem(org.apache.pdfbox.cos.COSName.DOMAIN, domainArray);
        var range = new org.apache.pdfbox.cos.COSArray();
        range.setFloatArray(new float[] {0, 1});
        stream.setItem(org.apache.pdfbox.cos.COSName.RANGE, range);
        org.apache.pdfbox.cos.COSArray size = new org.apache.pdfbox.cos.COSArray();
        for (int component = 0; component < inputs; component++) {
            size.add(org.apache.pdfbox.cos.COSInteger.get(dimension));
        }
        stream.setItem(org.apache.pdfbox.cos.COSName.SIZE, size);
        stream.setInt(org.apache.pdfbox.cos.COSName.BITS_PER_SAMPLE, 8);
        // The samples are written unfiltered, in the order the loop produced them.
        try (java.io.OutputStream out = stream.createOutputStream()) {
            out.write(samples);
        }
        // The background is converted too, or dropped when it doesn't fit the
        // space.
        if (dictionary.getDictionaryObject(org.apache.pdfbox.cos.COSName.BACKGROUND)
                instanceof org.apache.pdfbox.cos.COSArray background) {
            // A background with the wrong count or non-number entries is removed rather than kept
            // in colour.
            float[] components = numbers(background);
            if (components != null && components.length == space.getNumberOfComponents()) {
                org.apache.pdfbox.cos.COSArray gray = new org.apache.pdfbox.cos.COSArray();
                gray.add(new org.apache.pdfbox.cos.COSFloat(toGray(space, components)));
                dictionary.setItem(org.apache.pdfbox.cos.COSName.BACKGROUND, gray);
            } else {
                dictionary.removeItem(org.apache.pdfbox.cos.COSName.BACKGROUND);
            }
        }
        // The space and function are swapped together, so the new one-output function matches
        // DeviceGray.
        dictionary.setItem(org.apache.pdfbox.cos.COSName.COLORSPACE, org.apache.pdfbox.cos.COSName.DEVICEGRAY);
        dictionary.setItem(org.apache.pdfbox.cos.COSName.FUNCTION, fresh.add(stream));
        // A direct shading is written with its holder.
        changed.add(dictionary.getKey() != null ? dictionary : holder);
    }

    // Rewrites the data of a mesh shading (types 4 to 7): flags and coordinates
    // are copied, each colour becomes one gray component.
    private boolean mesh(
            org.apache.pdfbox.cos.COSStream stream,
            org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace space)
            throws IOException {
        // Reads the packing parameters of the mesh from the stream dictionary; 0 stands for a
        // missing value.
        int shadingType = stream.getInt(org.apache.pdfbox.cos.COSName.SHADING_TYPE, 0);
        int geom = stream.getInt(org.apache.pdfbox.cos.COSName.BITS_PER_COORDINATE, 0);
        int comp = stream.getInt(org.apache.pdfbox.cos.COSName.BITS_PER_COMPONENT, 0);
        // Type 5 lattices have no flags; the other mesh types carry an edge flag before each
        // record.
        int flag =
                shadingType == 5 ? 0 : stream.getInt(org.apache.pdfbox.cos.COSName.BITS_PER_FLAG, 0);
        int components = space.getNumberOfComponents();
        // The first four Decode entries are the x and y ranges, followed by two per colour
        // component; shorter arrays, odd bit widths and unsupported flag widths leave the mesh
        // alone.
        if (!(stream.getDictionaryObject(org.apache.pdfbox.cos.COSName.DECODE)
                        instanceof org.apache.pdfbox.cos.COSArray decodeArray)
                || decodeArray.size() < 4 + 2 * components
                || geom < 1
                || geom > 32
                || comp < 1
                || comp > 16
                || !(shadingType == 5 || flag == 2 || flag == 4 || flag == 8)) {
            return false;
        }
        // The Decode array must be all numbers, and the data must decode; otherwise the shading is
        // counted by its caller.
        float[] decode = numbers(decodeArray);
        byte[] data =
                Recoder.decoded(stream, budget);
        if (decode == null || data == null) {
            return false;
        }
        BitReader in = new BitReader(data);
        // The initial buffer size is only an estimate; the output grows as needed.
        BitWriter out = new BitWriter(Math.max(64, data.length / components + 64));
        // Largest encoded component value: 8 bits gives 255, and 16 gives 65535.
        long maxComp = (1L << comp) - 1L;
        float[] colour = new float[components];
        // Each iteration copies one record: the flag, the coordinates and the colours.
        while (true) {
            int edge = 0;
            // The flag is copied unchanged, since it also tells how many points and colours
            // follow.
            if (flag > 0) {
                if (!in.has(flag)) {
                    break;
                }
                edge = (int) in.read(flag);
                out.bits(edge, flag);
            }
            int vertices;
            int colours;
            // Types 4 and 5 carry one vertex and one colour per record.
            if (shadingType == 4 || shadingType == 5) {
                vertices = 1;
                colours = 1;
            } else {
                // A flag of 0 starts a new patch with all its points and four colours; any other
                // flag shares an edge and brings fewer.
                boolean fresh = edge == 0;
                vertices = shadingType == 6 ? (fresh ? 12 : 8) : (fresh ? 16 : 12);
                colours = fresh ? 4 : 2;
            }
            // Example: a type 4 record in RGB with 16-bit coordinates and 8-bit components needs 2
            // x 16 + 3 x 8 = 56 bits after its flag.
            long bits = 2L * vertices * geom + (long) colours * components * comp;
            // Without flags, leftover bits that cannot hold a full record are taken as padding,
            // and the loop ends.
            if (!in.has(bits)) {
                if (flag > 0) {
                    // Data that ends inside a flagged record cannot be
                    // rewritten.
                    return false;
                }
                break;
            }
            // Coordinates are copied bit for bit, two per vertex.
            for (int bit = 0; bit < 2 * vertices; bit++) {
                out.bits(in.read(geom), geom);
            }
            for (int i = 0; i < colours; i++) {
                for (int c = 0; c < components; c++) {
                    float min = decode[4 + 2 * c];
                    float span = decode[5 + 2 * c];
                    // Each component is mapped into its Decode range: with 8 bits and a range of
                    // [0 1], 255 gives 1.
                    colour[c] = min + in.read(comp) * (span - min) / maxComp;
                }
                // The gray is written at the same component width: 0.3 at 8 bits gives 77.
                out.bits(Math.round(toGray(space, colour) * maxComp), comp);
            }
            // Input and output are both realigned after each record, so each record starts on a
            // byte.
            in.align();
            out.align();
        }
        // Coordinate ranges are kept, and the single gray component decodes over [0 1].
        org.apache.pdfbox.cos.COSArray grayDecode = new org.apache.pdfbox.cos.COSArray();
        grayDecode.setFloatArray(
                new float[] {
                    decode[0], decode[1], decode[2], decode[3], 0, 1
                });
        // The data is replaced before the dictionary is changed; the rest of the stream entries
        // stay as they were.
        overwrite(stream, out.bytes());
        stream.setItem(org.apache.pdfbox.cos.COSName.DECODE, grayDecode);
        stream.setItem(org.apache.pdfbox.cos.COSName.COLORSPACE, org.apache.pdfbox.cos.COSName.DEVICEGRAY);
        // The background is converted too, or dropped when it doesn't fit the
        // space.
        if (stream.getDictionaryObject(org.apache.pdfbox.cos.COSName.BACKGROUND)
                instanceof org.apache.pdfbox.cos.COSArray background) {
            // As for function shadings, a background that does not fit the space is removed.
            float[] backgroundColour = numbers(background);
            if (backgroundColour != null && backgroundColour.length == components) {
                org.apache.pdfbox.cos.COSArray gray = new org.apache.pdfbox.cos.COSArray();
                gray.add(
                        new org.apache.pdfbox.cos.COSFloat(
                                toGray(space, backgroundColour)));
                stream.setItem(org.apache.pdfbox.cos.COSName.BACKGROUND, gray);
            } else {
                stream.removeItem(org.apache.pdfbox.cos.COSName.BACKGROUND);
            }
        }
        return true;
    }

    /** MSB-first bit access for the packed data of a mesh shading. */
    private static final class BitReader {
        /**
         * at counts bits from the start of data, not bytes.
         */
        private final byte[] data;
        private long at;

        BitReader(byte[] data) {
            this.data = data;
        }

        /**
         * True when that many bits remain unread.
         */
        boolean has(long bits) {
            return at + bits <= (long) data.length * 8;
        }

        /**
         * Reads most significant bit first: three bits from 1010 0000 at position 0 give 101, or
         * 5.
         */
        long read(int bits) {
            long value = 0;
            for (int i = 0; i < bits; i++, at++) {
                value = value << 1 | (data[(int) (at >>> 3)] >> (7 - (int) (at & 7)) & 1);
            }
            return value;
        }

        /**
         * Example: position 13 moves to 16, and 16 stays at 16.
         */
        void align() {
            // Skips to the next byte boundary.
            at = (at + 7) & ~7;
        }
    }

    /**
     * Writes values MSB-first, the counterpart of BitReader.
     */
    private static final class BitWriter {
        private final java.io.ByteArrayOutputStream bytes;
        /**
         * pending holds the bits of the byte being built, and count how many of them there are.
         */
        private int pending;
        private int count;

        BitWriter(int capacity) {
            this.bytes = new java.io.ByteArrayOutputStream(capacity);
        }

        /**
         * The low width bits of value are written, highest first, and a byte is emitted after
         * every eighth bit.
         */
        void bits(long value, int width) {
            for (int bit = width - 1; bit >= 0; bit--) {
                pending = pending << 1 | (int) (value >>> bit & 1L);
                if (++count == 8) {
                    bytes.write(pending);
                    pending = 0;
                    count = 0;
                }
            }
        }

        /**
         * Pads the current byte with zero bits; a full byte adds nothing.
         */
        void align() {
            if (count > 0) {
                bits(0, 8 - count);
            }
        }

        /**
         * Pads the last partial byte before returning the whole buffer.
         */
        byte[] bytes() {
            align();
            return bytes.toByteArray();
        }
    }

    /**
     * Returns a replacement BI operator with hex-encoded 8-bit gray data, or null to keep the
     * image.
     */
    private List<Object> inlineImage(
            org.apache.pdfbox.contentstream.operator.Operator operator,
            org.apache.pdfbox.pdmodel.PDResources resources)
            throws IOException {
        // The parsed BI operator carries the image dictionary and data; without either there is
        // nothing to convert.
        org.apache.pdfbox.cos.COSDictionary raw = operator.getImageParameters();
        if (raw == null || operator.getImageData() == null) {
            return null;
        }
        // The size is checked before the image is decoded.
        org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage image;
        // Size checks and parameter parsing errors both end in keptInColour; interruptions still
        // propagate.
        try {
            if (!inlineFits(raw, operator.getImageData())) {
                return keptInColour(resources);
            }
            image =
                    new org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage(
                            raw, operator.getImageData(), resources);
            // Stencil masks and images already in DeviceGray are kept unchanged and not counted.
            if (image.isStencil()
                    || image.getColorSpace()
                            instanceof org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray) {
                return null;
            }
        } catch (IOException | RuntimeException ignored) {
            if (ignored instanceof java.io.InterruptedIOException interrupted) {
                throw interrupted;
            }
            return keptInColour(resources);
        }
        java.awt.image.BufferedImage decoded;
        try {
            // getImage decodes the data in full; this is why inlineFits checks the decoded size
            // first.
            decoded = image.getImage();
        } catch (IOException | RuntimeException ignored) {
            if (ignored instanceof java.io.InterruptedIOException interrupted) {
                throw interrupted;
            }
            return keptInColour(resources);
        }
        if (decoded == null) {
            return keptInColour(resources);
        }
        // The buffer holds one byte per pixel of the decoded image.
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        byte[] pixels = new byte[width * height];
        int[] rowPixels = new int[width];
        for (int y = 0; y < height; y++) {
            // Palette.rgbRow fills the row with packed pixels, read here as red in bits 16-23,
            // green in 8-15 and blue in 0-7.
            Palette.rgbRow(decoded, y, rowPixels);
            for (int x = 0; x < width; x++) {
                int argb = rowPixels[x];
                // Integer luma with the same weights as fromRgb: pure red (255, 0, 0) gives 255 x
                // 30 / 100 = 76.
                pixels[y * width + x] =
                        (byte)
                                (((argb >> 16 & 0xFF) * 30
                                                + (argb >> 8 & 0xFF) * 59
                                                + (argb & 0xFF) * 11)
                                        / 100);
            }
        }
        // The new dictionary holds only what the gray data needs: width, height, 8 bits per
        // component, gray space and hex filter.
        org.apache.pdfbox.cos.COSDictionary gray =
                new org.apache.pdfbox.cos.COSDictionary();
        gray.setInt(org.apache.pdfbox.cos.COSName.W, width);
        gray.setInt(org.apache.pdfbox.cos.COSName.H, height);
        gray.setInt(org.apache.pdfbox.cos.COSName.BPC, 8);
        gray.setItem(org.apache.pdfbox.cos.COSName.CS, INLINE_GRAY);
        // Hex-encoded data cannot contain the EI that ends an inline image.
        gray.setItem(org.apache.pdfbox.cos.COSName.F, INLINE_HEX);
        // Interpolation is carried over; the old filters described the old data.
        if (raw.getBoolean(org.apache.pdfbox.cos.COSName.I, false)
                || raw.getBoolean(org.apache.pdfbox.cos.COSName.INTERPOLATE, false)) {
            gray.setBoolean(org.apache.pdfbox.cos.COSName.I, true);
        }
        // A new BI operator is built, and ContentStreamWriter writes its parameters and data.
        org.apache.pdfbox.contentstream.operator.Operator replacementImage =
                org.apache.pdfbox.contentstream.operator.Operator.getOperator("BI");
        replacementImage.setImageParameters(gray);
        replacementImage.setImageData(hex(pixels));
        List<Object> replacement = new ArrayList<>(1);
        replacement.add(replacementImage);
        return replacement;
    }

    /**
     * Every byte becomes two hex digits, so three pixels take seven bytes with the end marker.
     */
    private static byte[] hex(byte[] data) {
        byte[] encoded = new byte[2 * data.length + 1];
        for (int i = 0; i < data.length; i++) {
            encoded[2 * i] = HEX_DIGITS[data[i] >> 4 & 0xF];
            encoded[2 * i + 1] = HEX_DIGITS[data[i] & 0xF];
        }
        // The ASCIIHex end-of-data marker.
        encoded[encoded.length - 1] = '>';
        return encoded;
    }

    /**
     * Counts an image kept in colour and keeps the Default* spaces of its resources; the null
     * keeps the BI operator.
     */
    private List<Object> keptInColour(org.apache.pdfbox.pdmodel.PDResources resources) {
        unconverted++;
        keepDefaults(resources);
        return null;
    }

    // Whether an inline image's declared size and decoded data stay within the
    // decode limit.
    private static boolean inlineFits(org.apache.pdfbox.cos.COSDictionary params, byte[] data)
            throws IOException {
        // W is the abbreviated key, and Width the fallback; -1 marks a missing value.
        long width = params.getInt(
                        org.apache.pdfbox.cos.COSName.W, params.getInt(org.apache.pdfbox.cos.COSName.WIDTH, -1));
        long height = params.getInt(
                        org.apache.pdfbox.cos.COSName.H, params.getInt(org.apache.pdfbox.cos.COSName.HEIGHT, -1));
        // Four bytes per pixel bound the decoded image: 1000 by 1000 gives 4,000,000 to compare
        // with the limit.
        if (width <= 0
                || height <= 0
                || width * height * 4 > Recoder.MAX_DECODED_BYTES) {
            return false;
        }
        // Filters are applied in order, each to the output of the one before.
        java.util.List<org.apache.pdfbox.cos.COSName> filters = inlineFilters(params);
        byte[] current = data;
        for (int index = 0; index < filters.size(); index++) {
            org.apache.pdfbox.cos.COSName filter = filters.get(index);
            boolean last = index == filters.size() - 1;
            // DCT and CCITT are bounded from their headers and parameters, and
            // must be the last filter.
            if (org.apache.pdfbox.cos.COSName.DCT_DECODE.equals(filter)
                    || org.apache.pdfbox.cos.COSName.DCT_DECODE_ABBREVIATION.equals(filter)) {
                // Jpeg.frame reads the dimensions from the data; the larger of the frame height
                // and H is used.
                stirling.software.officeconvert.extract.Jpeg.Frame frame =
                        stirling.software.officeconvert.extract.Jpeg.frame(current);
                return last
                        && frame != null
                        && (long) frame.width() * Math.max(frame.height(), height)
                                        * Math.max(1, frame.components())
                                <= Recoder.MAX_DECODED_BYTES;
            }
            if (org.apache.pdfbox.cos.COSName.CCITTFAX_DECODE.equals(filter)
                    || org.apache.pdfbox.cos.COSName.CCITTFAX_DECODE_ABBREVIATION.equals(filter)) {
                // One bit per pixel, rows byte-aligned.
                org.apache.pdfbox.cos.COSDictionary parms = inlineParms(params, index);
                // Columns defaults to 1728 and Rows to H: 1728 columns give 216 bytes per row.
                long columns = parms == null ? 1728 : parms.getInt(org.apache.pdfbox.cos.COSName.COLUMNS, 1728);
                long rows = parms == null ? height : parms.getInt(org.apache.pdfbox.cos.COSName.ROWS, (int) height);
                return last
                        && columns > 0
                        && (columns + 7) / 8 * Math.max(rows, height)
                                <= Recoder.MAX_DECODED_BYTES;
            }
            // Any filter that Filters.generalized does not accept makes the image stay in colour.
            if (!Filters.generalized(filter)) {
                return false;
            }
            org.apache.pdfbox.filter.Filter step =
                    org.apache.pdfbox.filter.FilterFactory.INSTANCE.getFilter(filter);
            // The output of the last filter is only counted, not kept, since nothing decodes it
            // further.
            Limited sink =
                    new Limited(
                            Recoder.MAX_DECODED_BYTES, !last);
            try {
                // Params and the filter's index are passed so that the filter finds its own
                // DecodeParms entry.
                step.decode(new java.io.ByteArrayInputStream(current), sink, params, index);
            } catch (Limited.Exceeded exceeded) {
                return false;
            }
            current = sink.toByteArray();
        }
        // With no filters left, the raw data counts as fitting once the declared size has passed.
        return true;
    }

    private static java.util.List<org.apache.pdfbox.cos.COSName> inlineFilters(
            org.apache.pdfbox.cos.COSDictionary params) {
        // The abbreviation F is looked up first and Filter second; array entries that are not
        // names are skipped.
        org.apache.pdfbox.cos.COSBase base =
                params.getDictionaryObject(org.apache.pdfbox.cos.COSName.F, org.apache.pdfbox.cos.COSName.FILTER);
        java.util.List<org.apache.pdfbox.cos.COSName> names = new java.util.ArrayList<>();
        if (base instanceof org.apache.pdfbox.cos.COSName name) {
            names.add(name);
        } else if (base instanceof org.apache.pdfbox.cos.COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (array.getObject(i) instanceof org.apache.pdfbox.cos.COSName name) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    private static org.apache.pdfbox.cos.COSDictionary inlineParms(
            org.apache.pdfbox.cos.COSDictionary params, int index) {
        // A single parameters dictionary belongs to the first filter; an array is indexed by
        // filter position.
        org.apache.pdfbox.cos.COSBase base =
                params.getDictionaryObject(org.apache.pdfbox.cos.COSName.DP, org.apache.pdfbox.cos.COSName.DECODE_PARMS);
        if (base instanceof org.apache.pdfbox.cos.COSDictionary dictionary) {
            return index == 0 ? dictionary : null;
        }
        if (base instanceof org.apache.pdfbox.cos.COSArray array
                && index < array.size()
                && array.getObject(index)
                        instanceof org.apache.pdfbox.cos.COSDictionary dictionary) {
            return dictionary;
        }
        return null;
    }

    /**
     * Counts bytes written and throws once the total passes the limit; bytes are kept only when
     * collecting.
     */
    private static final class Limited extends java.io.OutputStream {
        /**
         * Thrown by write and caught in inlineFits, where it means the image is too large to
         * decode.
         */
        static final class Exceeded extends IOException {
            Exceeded() {
                super("decoded past the size limit");
            }
        }

        private final java.io.ByteArrayOutputStream bytes;
        private final long limit;
        private long written;

        Limited(long limit, boolean collect) {
            this.limit = limit;
            this.bytes = collect ? new java.io.ByteArrayOutputStream() : null;
        }

        @Override
        public void write(int b) throws IOException {
            // Single bytes go through the array write, so they are counted the same way.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            // The count rises before the check, so the write that crosses the limit throws and its
            // bytes are not stored.
            written += length;
            if (written > limit) {
                throw new Exceeded();
            }
            if (bytes != null) {
                bytes.write(data, offset, length);
            }
        }

        /**
         * A sink that is not collecting gives an empty array.
         */
        byte[] toByteArray() {
            return bytes == null ? new byte[0] : bytes.toByteArray();
        }
    }
}
