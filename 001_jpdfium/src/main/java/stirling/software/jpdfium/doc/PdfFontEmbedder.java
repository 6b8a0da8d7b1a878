package stirling.software.jpdfium.doc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.QpdfLib;

/**
 * Embeds font programs for fonts that a PDF references without embedding them, either from
 * caller-supplied font bytes or from font files found in font directories.
 *
 * <p>
 * Directory lookup matches fonts by their BaseFont name: first exactly (PostScript-aware), then for
 * the standard fonts through metrics-compatible families — Helvetica↔Arial/Liberation Sans/Arimo,
 * Times↔Tinos, Courier↔Cousine, Symbol↔standard symbols, ZapfDingbats↔dingbats. When no font
 * directories are given, the system font directories are searched.
 *
 * <p>
 * Fonts that cannot be resolved to a program are left unembedded.
 */
public final class PdfFontEmbedder {

	/** Outcome of {@link #embedMissing}: the PDF plus what was and wasn't embedded. */
	public record Result(byte[] pdf, List<String> embedded, List<String> unresolved) {
	}

	/**
	 * Outcome of {@link #embedMissingTo}: what was and wasn't embedded. The PDF itself is written to
	 * the output file.
	 */
	public record FileResult(List<String> embedded, List<String> unresolved) {
	}

	/** True if qpdf font embedding/replacement is available. */
	public static boolean isAvailable() {
		return QpdfLib.isFontReplacementSupported();
	}

	/**
	 * Returns {@code pdf} with a font program stored for each {@code /BaseFont -> program bytes}
	 * entry. A font collection is reduced to the face matching the name, or its first face.
	 *
	 * @param pdf the source PDF bytes
	 * @param fonts {@code /BaseFont} name ({@code MyriadPro-Regular}) to font-file bytes
	 *            (TrueType/OpenType/Type1); a leading slash is ignored.
	 * @return the modified PDF bytes, or {@code pdf} itself when {@code fonts} is empty
	 * @throws IllegalArgumentException if the PDF is empty, a font name or its data is empty, or one
	 *             name is given conflicting data
	 * @throws JPDFiumException if embedding could not be applied
	 */
	public static byte[] embed(byte[] pdf, Map<String, byte[]> fonts) {
		if (pdf == null || pdf.length == 0) {
			throw new IllegalArgumentException("pdf must not be empty");
		}
		if (fonts == null || fonts.isEmpty()) {
			return pdf;
		}
		Map<String, byte[]> replacements = new LinkedHashMap<>();
		Map<String, byte[]> byOriginalName = new HashMap<>();
		for (Map.Entry<String, byte[]> entry : fonts.entrySet()) {
			String rawName = entry.getKey();
			String fontName = rawName == null ? "" : rawName.trim().replaceFirst("^/", "");
			byte[] program = entry.getValue();
			if (fontName.isBlank() || rawName != null && rawName.indexOf('\0') >= 0 || program == null || program.length == 0) {
				throw new IllegalArgumentException("font name and data must not be empty");
			}
			byte[] previous = byOriginalName.putIfAbsent(fontName, program);
			if (previous != null) {
				if (!java.util.Arrays.equals(previous, program)) {
					throw new IllegalArgumentException("conflicting font data for /BaseFont " + fontName);
				}
				// Same name with identical data: the first entry already covers it.
				continue;
			}
			replacements.put(fontName, singleFace(program, fontName));
		}
		byte[] result = QpdfLib.embedFonts(pdf, replacements, false);
		if (result == null) {
			throw new JPDFiumException("no font matching /BaseFont " + replacements.keySet());
		}
		return result;
	}

	/** {@link #embed(byte[], Map)} applied to a file. */
	public static byte[] embed(Path input, Map<String, byte[]> fonts) throws IOException {
		return embed(Files.readAllBytes(input), fonts);
	}

	/** Alias for {@link #embed(byte[], Map)}. */
	public static byte[] replace(byte[] pdf, Map<String, byte[]> fonts) {
		return embed(pdf, fonts);
	}

	/** Alias for {@link #embed(Path, Map)}. */
	public static byte[] replace(Path input, Map<String, byte[]> fonts) throws IOException {
		return embed(input, fonts);
	}

	/**
	 * Embeds every non-embedded font it can resolve, searching {@code fontDirs}, or the system font
	 * directories when none are given.
	 *
	 * <ol>
	 * <li><b>Exact</b> — the font files' PostScript and English full names, normalized, e.g.
	 * {@code MYQSRS+MyriadPro-Regular} → a {@code MyriadPro-Regular} font file.
	 * <li><b>Metrics-compatible</b> — a name starting with a family of a metrics-compatible group
	 * (Helvetica/Arial/Liberation Sans/Arimo…, Times/Tinos…, Courier/Cousine…, Symbol, ZapfDingbats)
	 * falls back to any member of that group with the same style.
	 * </ol>
	 *
	 * <p>
	 * If nothing could be embedded, the original PDF is returned with every font unresolved. A font
	 * program is read at most once per call.
	 */
	public static Result embedMissing(byte[] pdf, Path... fontDirs) throws IOException {
		List<String> missing = nonEmbedded(pdf);
		Map<String, byte[]> found = programsFor(missing, fontDirs);
		byte[] out = found.isEmpty() ? null : QpdfLib.embedFonts(pdf, found, true);
		if (out == null) {
			return new Result(pdf, List.of(), missing);
		}
		List<String> unresolved = nonEmbedded(out);
		List<String> embedded = missing.stream().filter(name -> !unresolved.contains(name)).toList();
		return new Result(out, embedded, unresolved);
	}

	/**
	 * {@link #embedMissing} for files. When nothing could be embedded, the input is copied to the
	 * output unchanged.
	 */
	public static FileResult embedMissingTo(Path input, Path output, Path... fontDirs) throws IOException {
		List<String> missing = nonEmbedded(input);
		Map<String, byte[]> found = programsFor(missing, fontDirs);
		if (found.isEmpty() || !QpdfLib.embedFontsToFile(input, output, found, true)) {
			Files.copy(input, output, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return new FileResult(List.of(), missing);
		}
		List<String> unresolved = nonEmbedded(output);
		List<String> embedded = missing.stream().filter(name -> !unresolved.contains(name)).toList();
		return new FileResult(embedded, unresolved);
	}

	private static Map<String, byte[]> programsFor(List<String> missing, Path... fontDirs) throws IOException {
		Map<String, Face> index = INDEXES.computeIfAbsent(fontDirs.length == 0 ? SYSTEM_FONT_DIRS : List.of(fontDirs),
				PdfFontEmbedder::index);
		Map<String, byte[]> found = new LinkedHashMap<>();
		Map<Face, byte[]> programs = new HashMap<>();
		for (String name : missing) {
			Face face = resolve(index, key(name));
			if (face == null) {
				continue;
			}
			byte[] program = programs.get(face);
			if (program == null) {
				programs.put(face, program = program(face));
			}
			found.put(name, program);
		}
		return found;
	}

	/** Distinct non-embedded font names of a PDF given as bytes. */
	private static List<String> nonEmbedded(byte[] pdf) {
		try (PdfDocument doc = PdfDocument.open(pdf)) {
			return PdfFontAuditor.audit(doc).nonEmbeddedFonts().stream().map(PdfFontAuditor.FontInfo::baseName)
					.distinct().toList();
		}
	}

	/** Distinct non-embedded font names of a PDF file. */
	private static List<String> nonEmbedded(Path pdf) {
		try (PdfDocument doc = PdfDocument.open(pdf)) {
			return PdfFontAuditor.audit(doc).nonEmbeddedFonts().stream().map(PdfFontAuditor.FontInfo::baseName)
					.distinct().toList();
		}
	}

	/** File form of {@link #embedMissing(byte[], Path...)}. */
	public static Result embedMissing(Path input, Path... fontDirs) throws IOException {
		return embedMissing(Files.readAllBytes(input), fontDirs);
	}

	// ── name matching ─────────────────────────────────────────────────

	/** Postscript-name skeleton: lowercase alphanumerics, subset prefix and style folded. */
	static String key(String postscriptName) {
		return postscriptName.replaceFirst("^[A-Z]{6}\\+", "").replaceAll("[-,](Regular|Roman|Book|Normal)$", "")
				.replaceAll("PS(?=-|MT$|$)|MT$", "").replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT)
				.replace("oblique", "italic");
	}

	/** Metrics-compatible families, each group interchangeable. */
	private static final List<List<String>> METRIC_COMPATIBLE = List.of(
			List.of("helvetica", "arial", "liberationsans", "nimbussans", "nimbussanl", "arimo", "freesans"),
			List.of("times", "timesnewroman", "liberationserif", "nimbusroman", "nimbusromno9l", "tinos", "freeserif"),
			List.of("courier", "couriernew", "liberationmono", "nimbusmono", "nimbusmonl", "cousine", "freemono"),
			List.of("symbol", "standardsymbols", "standardsymbolsps", "standardsyml"),
			List.of("zapfdingbats", "zapfdingbatsitc", "dingbats", "d050000l"));

	/** Style suffix after the family name to the spellings substitutes use, most common first. */
	private static final Map<String, List<String>> STYLE_SPELLINGS = Map.of("", List.of("", "regular", "regu",
			"roma"), "bold", List.of("bold", "medi"), "italic", List.of("italic", "ital", "reguital", "reguobli"),
			"bolditalic", List.of("bolditalic", "boldital", "mediital", "boldobli"));

	/** Exact key match first; then a metric-compatible family with an equivalent style. */
	private static Face resolve(Map<String, Face> index, String key) {
		if (key.isEmpty()) {
			return null;
		}
		Face exact = index.get(key);
		if (exact != null) {
			return exact;
		}
		for (List<String> group : METRIC_COMPATIBLE) {
			// Longest matching prefix names the family; the rest is the style suffix.
			String family = group.stream().filter(key::startsWith).max((a, b) -> a.length() - b.length()).orElse(null);
			if (family == null) {
				continue;
			}
			List<String> spellings = STYLE_SPELLINGS.get(key.substring(family.length()));
			if (spellings == null) {
				continue; // unclassified style: never guess an analog
			}
			for (String member : group) {
				for (String style : spellings) {
					Face face = index.get(member + style);
					if (face != null) {
						return face;
					}
				}
			}
		}
		return null;
	}

	// ── font directory indexing (cached: directories are scanned once) ──

	/** Where a font program lives; collection faces record their byte offset (-1: whole file). */
	private record Face(Path path, int offset) {
	}

	private static final List<Path> SYSTEM_FONT_DIRS = Stream.of("/usr/share/fonts", "/usr/local/share/fonts",
			"/Library/Fonts", "/System/Library/Fonts", System.getProperty("user.home") + "/Library/Fonts",
			System.getProperty("user.home") + "/.fonts", System.getProperty("user.home") + "/.local/share/fonts",
			System.getenv("WINDIR") == null ? null : System.getenv("WINDIR") + "\\Fonts",
			System.getenv("LOCALAPPDATA") == null ? null
					: System.getenv("LOCALAPPDATA") + "\\Microsoft\\Windows\\Fonts")
			.filter(Objects::nonNull).map(Path::of).toList();

	/** Bounded LRU of font-directory indexes, keyed by the searched directories. */
	private static final int MAX_INDEXES = 16;
	private static final Map<List<Path>, Map<String, Face>> INDEXES = Collections
			.synchronizedMap(new LinkedHashMap<List<Path>, Map<String, Face>>(MAX_INDEXES, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<List<Path>, Map<String, Face>> eldest) {
					return size() > MAX_INDEXES;
				}
			});

	/** Font name in the cleartext header of a Type 1 font. */
	private static final Pattern TYPE1_NAME = Pattern.compile("/FontName\\s*/(\\S+)");

	/** Indexes the font files under the directories by name key; first file (then face) wins per name. */
	private static Map<String, Face> index(List<Path> dirs) {
		Map<String, Face> index = new HashMap<>();
		for (Path dir : dirs) {
			if (!Files.isDirectory(dir)) {
				continue;
			}
			List<Path> files = new ArrayList<>();
			// Unreadable or vanished entries are skipped so they don't fail the whole scan.
			try {
				Files.walkFileTree(dir, new java.nio.file.SimpleFileVisitor<>() {
					@Override
					public java.nio.file.FileVisitResult visitFile(Path file,
							java.nio.file.attribute.BasicFileAttributes attrs) {
						String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
						if ((attrs.isRegularFile() || attrs.isSymbolicLink() && Files.isRegularFile(file))
								&& name.matches(".*\\.(ttf|otf|ttc|otc|pfb|pfa|t1)")) {
							files.add(file);
						}
						return java.nio.file.FileVisitResult.CONTINUE;
					}

					@Override
					public java.nio.file.FileVisitResult visitFileFailed(Path file, java.io.IOException exc) {
						return java.nio.file.FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException | RuntimeException ignored) {
			}
			for (Path file : files.stream().sorted().toList()) {
				indexFile(file, index);
			}
		}
		return index;
	}

	private static void indexFile(Path path, Map<String, Face> index) {
		try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(path)) {
			java.nio.ByteBuffer b = ch.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, ch.size());
			if (b.getShort(0) == (short) 0x8001 || b.get(0) == '%') {
				byte[] head = new byte[Math.min(b.capacity(), 8192)];
				b.get(0, head);
				Matcher m = TYPE1_NAME.matcher(new String(head, java.nio.charset.StandardCharsets.ISO_8859_1));
				if (m.find()) {
					index.putIfAbsent(key(m.group(1)), new Face(path, -1));
				}
				return;
			}
			boolean collection = b.getInt(0) == TTCF;
			int n = collection ? b.getInt(8) : 1;
			for (int f = 0; f < n; f++) {
				int offset = collection ? b.getInt(12 + 4 * f) : 0;
				if (restricted(b, offset)) {
					continue; // embedding-prohibited
				}
				// The face is indexed under its PostScript name and its English full name.
				for (String name : names(b, offset)) {
					index.putIfAbsent(key(name), new Face(path, collection ? offset : -1));
				}
			}
		} catch (IOException | RuntimeException ignored) {
		}
	}

	private static final int TTCF = 0x74746366;

	/** OS/2 fsType: 0x2 restricted, 0x200 bitmap-only. */
	private static boolean restricted(java.nio.ByteBuffer b, int face) {
		int n = b.getShort(face + 4) & 0xffff;
		for (int i = 0; i < n; i++) {
			int t = face + 12 + 16 * i;
			if (b.getInt(t) == 0x4F532F32) {
				int fsType = b.getShort(b.getInt(t + 8) + 8) & 0xffff;
				return (fsType & 0xF) == 2 || (fsType & 0x200) != 0;
			}
		}
		return false;
	}

	/** PostScript names and English full names of the face from its name table. */
	private static List<String> names(java.nio.ByteBuffer b, int face) {
		List<String> names = new ArrayList<>();
		int n = b.getShort(face + 4) & 0xffff;
		for (int i = 0; i < n; i++) {
			int t = face + 12 + 16 * i;
			if (b.getInt(t) != 0x6E616D65) {
				continue; // 'name'
			}
			int nt = b.getInt(t + 8);
			int storage = nt + (b.getShort(nt + 4) & 0xffff);
			int count = b.getShort(nt + 2) & 0xffff;
			for (int j = 0; j < count; j++) {
				int r = nt + 6 + 12 * j;
				int platform = b.getShort(r) & 0xffff;
				int id = b.getShort(r + 6) & 0xffff;
				int langId = b.getShort(r + 4) & 0xffff;
				boolean english = platform == 3 ? langId == 0x0409 : platform == 1 && langId == 0;
				if (id == 6 || id == 4 && english) {
					byte[] raw = new byte[b.getShort(r + 8) & 0xffff];
					b.get(storage + (b.getShort(r + 10) & 0xffff), raw);
					// Platform 1 records are Mac OS Roman; the others are UTF-16BE.
					names.add(new String(raw,
							platform == 1 ? java.nio.charset.Charset.forName("x-MacRoman")
									: java.nio.charset.StandardCharsets.UTF_16BE));
				}
			}
		}
		return names;
	}

	private static byte[] program(Face face) throws IOException {
		byte[] all = Files.readAllBytes(face.path());
		return face.offset() < 0 ? all : extractFace(all, face.offset());
	}

	/** A TTC reduced to the face matching the name, or to its first face; other data as-is. */
	private static byte[] singleFace(byte[] data, String name) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data);
		if (data.length < 16 || b.getInt(0) != TTCF) {
			return data;
		}
		String wanted = key(name);
		for (int f = 0; f < b.getInt(8); f++) {
			if (names(b, b.getInt(12 + 4 * f)).stream().map(PdfFontEmbedder::key).anyMatch(wanted::equals)) {
				return extractFace(data, b.getInt(12 + 4 * f));
			}
		}
		return extractFace(data, b.getInt(12));
	}

	/**
	 * Rebuilds one face of a font collection as a standalone sfnt: directory re-packed with its
	 * existing checksums, table offsets renumbered, 4-byte alignment preserved.
	 */
	private static byte[] extractFace(byte[] ttc, int off) {
		java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(ttc);
		requireRange(in, off, 12);
		int numTables = in.getShort(off + 4) & 0xffff;
		if (numTables < 1 || numTables > 4096) {
			throw new IllegalArgumentException("invalid font collection table count: " + numTables);
		}
		int dirEnd = 12 + 16 * numTables;
		requireRange(in, off, dirEnd);
		long sizeLong = dirEnd;
		for (int t = 0; t < numTables; t++) {
			int e = off + 12 + 16 * t;
			int tableOffset = in.getInt(e + 8);
			int tableLength = in.getInt(e + 12);
			if (tableLength < 0) {
				throw new IllegalArgumentException("negative font table length");
			}
			requireRange(in, tableOffset, tableLength);
			sizeLong += (tableLength + 3) & ~3L;
		}
		if (sizeLong > 64L * 1024 * 1024) {
			throw new IllegalArgumentException("font face is unreasonably large: " + sizeLong);
		}
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate((int) sizeLong).put(0, ttc, off, dirEnd);
		int cursor = dirEnd;
		for (int t = 0; t < numTables; t++) {
			int e = 12 + 16 * t;
			int tableOff = in.getInt(off + e + 8);
			int len = in.getInt(off + e + 12);
			out.put(cursor, ttc, tableOff, len);
			out.putInt(e + 8, cursor);
			cursor += (len + 3) & ~3;
		}
		return out.array();
	}

	private static void requireRange(java.nio.ByteBuffer buffer, int offset, int length) {
		if (offset < 0 || length < 0 || offset > buffer.capacity() - length) {
			throw new IllegalArgumentException("font table is outside the collection");
		}
	}

	private PdfFontEmbedder() {
	}
}
