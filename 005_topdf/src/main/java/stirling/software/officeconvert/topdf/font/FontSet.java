package stirling.software.officeconvert.topdf.font;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The fonts a conversion may use: font folders and files, font programs given as bytes, and names
 * that stand for another family. The library is scanned once, on first use.
 */
public final class FontSet {
    private static final FontSet SYSTEM = new FontSet(systemFolders(), List.of(), Map.of());

    private final List<Path> locations;
    private final List<byte[]> fonts;
    private final Map<String, String> substitutes;
    private FontLibrary library;

    private FontSet(List<Path> locations, List<byte[]> fonts, Map<String, String> substitutes) {
        this.locations = List.copyOf(locations);
        this.fonts = List.copyOf(fonts);
        this.substitutes = Map.copyOf(substitutes);
    }

    /** The fonts installed on this machine. */
    public static FontSet system() {
        return SYSTEM;
    }

    /** The library of this set's fonts, scanned on the first call. */
    public synchronized FontLibrary library() {
        if (library == null) {
            library = FontLibrary.of(locations).withFonts(fonts).withSubstitutes(substitutes);
        }
        return library;
    }

    /** A builder starting from this set. */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /** Adds fonts and substitutes to a set. */
    public static final class Builder {
        private final List<Path> locations;
        private final List<byte[]> fonts;
        private final Map<String, String> substitutes;

        private Builder(FontSet from) {
            locations = new ArrayList<>(from.locations);
            fonts = new ArrayList<>(from.fonts);
            substitutes = new LinkedHashMap<>(from.substitutes);
        }

        /** Adds a font program; throws IllegalArgumentException when the bytes are no readable font. */
        public Builder font(byte[] data) {
            if (data == null || FontLibrary.of(List.of()).withFonts(List.of(data)).families().isEmpty()) {
                throw new IllegalArgumentException("not a readable font");
            }
            fonts.add(data);
            return this;
        }

        /** Makes the name stand for the family when no face of that name is found. */
        public Builder substitute(String name, String family) {
            substitutes.put(name, family);
            return this;
        }

        public FontSet build() {
            return new FontSet(locations, fonts, substitutes);
        }
    }

    private static List<Path> systemFolders() {
        String home = System.getProperty("user.home", "");
        String windows = System.getenv("WINDIR");
        String local = System.getenv("LOCALAPPDATA");
        return Stream.of("/usr/share/fonts", "/usr/local/share/fonts", home + "/.fonts",
                        home + "/.local/share/fonts", "/Library/Fonts", "/System/Library/Fonts",
                        home + "/Library/Fonts", windows == null ? "C:\\Windows\\Fonts" : windows + "\\Fonts",
                        local == null ? null : local + "\\Microsoft\\Windows\\Fonts")
                .filter(s -> s != null && !s.isBlank())
                .map(Path::of)
                .toList();
    }
}
