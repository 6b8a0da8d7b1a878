package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Supplies the resources referenced by a static HTML page (stylesheets, scripts and images) by
 * package path, so the converter can serve them to the page it loads.
 *
 * <p>{@link #NONE} supplies nothing.
 */
public interface HtmlAssets {

    /** Supplies nothing. */
    HtmlAssets NONE = path -> null;

    /**
     * The page the caller will navigate to. Relative URLs are resolved against this page's
     * folder. Empty for {@link #NONE}.
     */
    default String base() {
        return "";
    }

    /**
     * Returns the bytes of the package resource at {@code path}, or {@code null} if it is not
     * available. Implementations must reject traversal ({@code .}, {@code ..}, root or drive
     * paths, backslashes, NULs) to prevent host file reads.
     */
    byte[] read(String path) throws IOException;

    /**
     * Whether subresource URLs the page requests over {@code http(s)} are allowed to load from the
     * network. {@code false} by default.
     */
    default boolean absoluteWeb() {
        return false;
    }

    /**
     * Whether resources are reachable via their own package path so a {@code cid:} reference can be
     * translated to a relative path. {@code false} by default.
     */
    default boolean contentIds() {
        return false;
     }

    /**
     * Derives the provider for one conversion. The default implementation hands back
     * {@code this}. Callers must {@code close()} a result when it is {@code Closeable}.
     */
    default HtmlAssets session() {
        return this;
    }

    /** Largest asset, in bytes, that {@link #folder} will return. */
    long MAX_ASSET_BYTES = 64L * 1024L * 1024L;

    /**
     * Serves the files under {@code root}, rejecting paths and symbolic links that lead outside
     * that folder and files larger than {@link #MAX_ASSET_BYTES}.
     *
     * @param root the folder holding the page's resources
     * @param page the page the caller will navigate to
     */
    static HtmlAssets folder(Path root, String page) throws IOException {
        java.util.Objects.requireNonNull(page, "page");
        Path real = root.toRealPath();
        return new HtmlAssets() {
            @Override
            public String base() {
                return page;
            }
            @Override
            public byte[] read(String path) throws IOException {
                if (!packagePath(path)) return null;

                Path resolved = real.resolve(path).normalize();
                if (!resolved.startsWith(real) || !java.nio.file.Files.exists(resolved)) return null;

                Path canonical = resolved.toRealPath();
                if (!canonical.startsWith(real)
                        || !java.nio.file.Files.isRegularFile(canonical)
                        || java.nio.file.Files.size(canonical) > MAX_ASSET_BYTES) return null;
                try (java.io.InputStream in = java.nio.file.Files.newInputStream(canonical)) {
                    byte[] bytes = in.readNBytes((int) MAX_ASSET_BYTES + 1);
                    return bytes.length > MAX_ASSET_BYTES ? null : bytes;
                }
            }
        };
    }

    /**
     * Whether {@code path} is a plain package resource path: non-empty, relative, segments limited
     * to plain names (no drive letter, backslash, NUL, empty segment, {@code .}, or {@code ..}).
     */
    static boolean packagePath(String path) {
        if (path == null
                || path.isEmpty()
                || path.startsWith("/")
                || path.indexOf(':') >= 0
                || path.indexOf('\\') >= 0
                || path.indexOf('\u0000') >= 0) return false;
        for (String seg : path.split("/", -1)) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) return false;
        }
        return true;
    }
}
