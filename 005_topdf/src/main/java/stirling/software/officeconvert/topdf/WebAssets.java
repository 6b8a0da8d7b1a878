/*
 * Fetches one web page over hand-written HTTP/1.1 on a plain socket, with TLS layered on for
 * https, or serves the web URLs of a local HTML file, and hands the bodies out through HtmlAssets.
 * A factory (fetch or linkedFrom) checks Access and builds an instance whose deadline starts at
 * construction. read sends http(s) paths to get, which calls once for each redirect hop, and sends
 * other paths to the local assets. once resolves the host with a timeout, rejects the host if any
 * address matches the refused predicate, connects to the first checked address, writes the
 * request, and parses the response with read, line, chunked, exactly and untilEnd. The request
 * count, byte total and cookie jar are plain unsynchronized fields; session gives a fresh instance
 * seeded with the page's cookies.
 */
package stirling.software.officeconvert.topdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * {@link HtmlAssets} backed by one fetched web page, or by the web links of a local HTML file,
 * enabled only explicitly:
 *
 * <ul>
 *   <li>Off by default. Without {@link Access#network()} a URL is refused; {@link Access#none()}
 *       turns everything off.
 *   <li>Cookies ({@link Access#cookies()}) are kept per origin, at most 50 each, and sent only
 *       back to that origin.
 *   <li>No internal network: addresses that are local, private or reserved are never fetched, and
 *       every redirect target is checked again before it is followed. Redirects are not followed at
 *       all unless {@link Access#redirects()} asks for them, and never from https to plain http.
 *   <li>Bounded time: lookup and connect timeouts and a whole-fetch deadline.
 *   <li>Bounded volume: the header size, the number of requests and the bytes of all responses
 *       are capped.
 *   <li>Never written to disk; {@link #session()} is what carries the cookies from the page to its
 *       resources.
 * </ul>
 */
public final class WebAssets implements HtmlAssets {

    /** What fetching may do, and how much time, data and requests it may take. */
    public record Access(
            boolean network,
            boolean redirects,
            boolean cookies,
            boolean privateAddresses,
            boolean linkedFromFiles,
            Duration timeout,
            long maxBytes,
            int maxRequests,
            int maxRedirects) {

        /**
         * Whole-fetch budget, counted once from the construction of an instance and shared by
         * every request it makes, not granted per request.
         */
        public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
        /**
         * 64 MiB, that is 67,108,864 bytes; charge also rejects any single amount above this
         * constant whatever maxBytes is, so a larger maxBytes raises only the running total.
         */
        public static final long DEFAULT_MAX_BYTES = 64 * 1024 * 1024;
        /**
         * Counts every connection attempt, including redirect hops and failed reads.
         */
        public static final int DEFAULT_MAX_REQUESTS = 300;
        /**
         * Hops per get call; the request that started the chain is not counted.
         */
        public static final int DEFAULT_MAX_REDIRECTS = 5;

        /**
         * Validation reruns on every wither, because each one builds a new record; for example
         * timeout(Duration.ZERO) or maxRequests(0) throws IllegalArgumentException. maxRedirects
         * may be 0, and then even with redirects on the first redirect fails, because 0 >= 0.
         */
        public Access {
            Objects.requireNonNull(timeout, "timeout");
            if (timeout.isNegative() || timeout.isZero()) {
                throw new IllegalArgumentException("timeout must be positive");
            }
            if (maxBytes <= 0 || maxRequests <= 0 || maxRedirects < 0) {
                throw new IllegalArgumentException("limits must be positive");
            }
        }

        /**
         * The starting point for the withers, for example
         * Access.none().network(true).redirects(true), which keeps the default limits.
         */
        public static Access none() {
            return new Access(
                    false,
                    false,
                    false,
                    false,
                    false,
                    DEFAULT_TIMEOUT,
                    DEFAULT_MAX_BYTES,
                    DEFAULT_MAX_REQUESTS,
                    DEFAULT_MAX_REDIRECTS);
        }

        /**
         * Each wither copies all nine components and replaces one, so calls chain without changing
         * the original.
         */
        public Access network(boolean enabled) {
            return new Access(
                    enabled,
                    redirects,
                    cookies,
                    privateAddresses,
                    linkedFromFiles,
                    timeout,
                    maxBytes,
                    maxRequests,
                    maxRedirects);
        }

        /**
         * Without this switch any 3xx other than 304 ends the fetch with an error, even when the
         * hop limit would allow it.
         */
        public Access redirects(boolean enabled) {
            return new Access(
                    network,
                    enabled,
                    cookies,
                    privateAddresses,
                    linkedFromFiles,
                    timeout,
                    maxBytes,
                    maxRequests,
                    maxRedirects);
        }

        /**
         * When off, keep stores nothing and request sends no Cookie header, so no jar is ever
         * filled.
         */
        public Access cookies(boolean enabled) {
            return new Access(
                    network,
                    redirects,
                    enabled,
                    privateAddresses,
                    linkedFromFiles,
                    timeout,
                    maxBytes,
                    maxRequests,
                    maxRedirects);
        }

        /**
         * Read only when a fetcher is built: true picks reserved instead of refused as the address
         * policy, so private and loopback ranges become reachable while reserved ones stay
         * blocked.
         */
        public Access privateAddresses(boolean enabled) {
            return new Access(
                    network,
                    redirects,
                    cookies,
                    enabled,
                    linkedFromFiles,
                    timeout,
                    maxBytes,
                    maxRequests,
                    maxRedirects);
        }

        /** Pictures and style sheets of a local HTML file, off unless explicitly requested. */
        public Access linkedFromFiles(boolean enabled) {
            return new Access(
                    network,
                    redirects,
                    cookies,
                    privateAddresses,
                    enabled,
                    timeout,
                    maxBytes,
                    maxRequests,
                    maxRedirects);
        }

        /**
         * A null, zero or negative duration is rejected by the compact constructor.
         */
        public Access timeout(Duration duration) {
            return new Access(
                    network,
                    redirects,
                    cookies,
                    privateAddresses,
                    linkedFromFiles,
                    duration,
                    maxBytes,
                    maxRequests,
                    maxRedirects);
        }

        /**
         * Caps the sum of all bodies of one instance; each session starts again at zero.
         */
        public Access maxBytes(long maximum) {
            return new Access(
                    network,
                    redirects,
                    cookies,
                    privateAddresses,
                    linkedFromFiles,
                    timeout,
                    maximum,
                    maxRequests,
                    maxRedirects);
        }

        /**
         * Must be at least 1; the page fetch and its redirect hops use part of this count.
         */
        public Access maxRequests(int maximum) {
            return new Access(
                    network,
                    redirects,
                    cookies,
                    privateAddresses,
                    linkedFromFiles,
                    timeout,
                    maxBytes,
                    maximum,
                    maxRedirects);
        }

        /**
         * May be 0, which lets no redirect through.
         */
        public Access maxRedirects(int maximum) {
            return new Access(
                    network,
                    redirects,
                    cookies,
                    privateAddresses,
                    linkedFromFiles,
                    timeout,
                    maxBytes,
                    maxRequests,
                    maximum);
        }
    }

    /** Looks up the addresses of a host. */
    interface Resolver {
        /**
         * A null or empty result is treated by once as a host without an address; an exception
         * thrown here is passed on by lookup.
         */
        InetAddress[] resolve(String host) throws IOException;
    }

    /** Limit on the size of the request headers and of the response headers. */
    static final int MAX_HEADER_BYTES = 64 * 1024;

    /**
     * Checked in uri before parsing, so it applies to the page URL, to every web path read, and to
     * every redirect target.
     */
    static final int MAX_URL_CHARS = 8192;
    /**
     * Upper bound per connect; less is granted when less of the whole budget is left.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Upper bound per lookup, likewise cut down to the time left.
     */
    private static final Duration LOOKUP_TIMEOUT = Duration.ofSeconds(10);

    private final Access access;
    private final Resolver resolver;
    /**
     * Tested against every resolved address of a host; one match rejects the whole host.
     */
    private final Predicate<InetAddress> refused;
    private final SSLSocketFactory tls;
    /**
     * An absolute System.nanoTime() value; remainingMillis and the socket guard both measure
     * against it.
     */
    private final long deadline;

    // Cookies per origin, carried from the page to its resources.
    private final Map<String, Map<String, String>> cookies = new HashMap<>();
    /**
     * Snapshot of the cookies after the page fetch; sessions share this map by reference but copy
     * it into their own jar, so it is never changed after fetch.
     */
    private Map<String, Map<String, String>> seeded = Map.of();
    /**
     * Running total of charged body bytes; headers are bounded separately and not counted here.
     */
    private long bytes;
    /**
     * Incremented before the limit is checked, so even a rejected attempt counts.
     */
    private int requests;

    /**
     * The final URL after redirects in fetch mode; in linkedFrom mode the local base, or an empty
     * string when the local file has none.
     */
    private String url;
    /**
     * Stays null in linkedFrom mode; read uses that null to decide whether non-web paths go to the
     * local assets.
     */
    private byte[] page;
    // Answers the paths of a local HTML file that are not web URLs.
    private HtmlAssets local = HtmlAssets.NONE;

    /**
     * The deadline starts here, so time spent between building an instance and reading through it
     * uses up its budget.
     */
    private WebAssets(
            Access access,
            Resolver resolver,
            Predicate<InetAddress> refused,
            SSLSocketFactory tls) {
        this.access = access;
        this.resolver = resolver;
        this.refused = refused;
        this.tls = tls;
        this.deadline = System.nanoTime() + access.timeout().toNanos();
    }

    /** Fetches the page; its resources are fetched later, when they are read. */
    public static WebAssets fetch(String url, Access access) throws IOException {
        // Production path: the system resolver, the default TLS socket factory, and an address
        // policy chosen from privateAddresses.
        Objects.requireNonNull(access, "access");
        return fetch(
                url,
                access,
                InetAddress::getAllByName,
                policy(access),
                (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /** Lets a local HTML file pull its pictures and style sheets from the web — its URLs only. */
    public static WebAssets linkedFrom(HtmlAssets assets, Access access) throws IOException {
        // Same defaults as fetch, for the linked resources of a local file.
        Objects.requireNonNull(access, "access");
        return linkedFrom(
                assets,
                access,
                InetAddress::getAllByName,
                policy(access),
                (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Overload that takes the resolver, address policy and TLS factory as arguments instead of the
     * defaults.
     */
    static WebAssets linkedFrom(
            HtmlAssets assets,
            Access access,
            Resolver resolver,
            Predicate<InetAddress> refused,
            SSLSocketFactory tls)
            throws IOException {
        // Both switches must be on; otherwise no instance is built and no request is made.
        if (!access.network() || !access.linkedFromFiles()) {
            throw new IOException(
                    "Pictures and style sheets on the web are fetched for an HTML file only when "
                            + "network access and linked resources are both turned on (WebAssets.Access.network "
                            + "and linkedFromFiles, --allow-network --fetch-linked)");
        }
        var result = new WebAssets(access, resolver, refused, tls);
        // A null asset source becomes HtmlAssets.NONE, so later calls on local never meet null.
        result.local = assets == null ? HtmlAssets.NONE : assets;
        // The base of the local file, if it has one, becomes the URL of this fetcher.
        var base = result.local.base();
        result.url = base == null ? "" : base;
        return result;
    }

    /**
     * privateAddresses true allows private and loopback ranges but never the reserved ones, since
     * refused itself calls reserved first.
     */
    private static Predicate<InetAddress> policy(Access access) {
        return access.privateAddresses() ? WebAssets::reserved : WebAssets::refused;
    }

    /**
     * The page fetch uses the same request, byte and time budget that later resource reads of this
     * instance draw on.
     */
    static WebAssets fetch(
            String url,
            Access access,
            Resolver resolver,
            Predicate<InetAddress> refused,
            SSLSocketFactory tls)
            throws IOException {
        Objects.requireNonNull(url, "url");
        // Checked before anything is built, so a disabled network never triggers a lookup.
        if (!access.network()) {
            throw new IOException(
                    "Network access is off: URL to PDF needs it turned on (WebAssets.Access.network, "
                            + "--allow-network)");
        }
        var assets = new WebAssets(access, resolver, refused, tls);
        // forPage only adds " for the page" to the status error; redirects and limits apply the
        // same as for resources.
        var page = assets.get(uri(url), true);
        // Response.url is the URI of the last hop, so relative links are later resolved against
        // the address actually served.
        assets.url = page.url().toString();
        // Only the page is re-encoded; resources from read keep their bytes unchanged.
        assets.page = utf8(page.body(), page.contentType());
        // The cookies set while fetching the page, handed on to every session.
        assets.seeded = jars(assets.cookies);
        return assets;
    }

    /**
     * Copies both levels, the outer map and each origin's LinkedHashMap, so later keep calls on
     * one jar never reach the copy; cookie order within an origin is kept.
     */
    private static Map<String, Map<String, String>> jars(Map<String, Map<String, String>> source) {
        var copy = new HashMap<String, Map<String, String>>();
        source.forEach((origin, jar) -> copy.put(origin, new LinkedHashMap<>(jar)));
        return copy;
    }

    /** The document URL after redirects. */
    public String url() {
        return url;
    }

    public byte[] page() {
        // The clone keeps callers from changing the stored page bytes.
        return page.clone();
    }

    @Override
    public String base() {
        // The same value as url(), so the converter resolves relative links against the page after
        // redirects.
        return url;
    }

    @Override
    public boolean absoluteWeb() {
        // Tells callers that read accepts absolute http and https URLs.
        return true;
    }

    @Override
    public HtmlAssets session() {
        // Same limits and the cookies of the page, but its own jar, request count and deadline.
        var copy = new WebAssets(access, resolver, refused, tls);
        // The local assets open their own session too, so both halves start fresh together.
        copy.local = local.session();
        copy.url = url;
        // The page array is shared, not cloned; this class never writes to it after fetch.
        copy.page = page;
        copy.seeded = seeded;
        // A fresh deep copy, so cookies set during one session stay out of seeded and out of other
        // sessions.
        copy.cookies.putAll(jars(seeded));
        return copy;
    }

    @Override
    public byte[] read(String path) throws IOException {
        if (path == null
                || (!path.regionMatches(true, 0, "http://", 0, 7)
                        && !path.regionMatches(true, 0, "https://", 0, 8))) {
            // A null path gives null. A non-web path goes to the local assets only in linkedFrom
            // mode, where page is null; in fetch mode it gives null.
            return page == null && path != null ? local.read(path) : null;
        }
        try {
            // Any failure, including refused addresses, exhausted limits or a non-2xx status, ends
            // in the catch below and makes this resource null.
            return get(uri(path), false).body();
        } catch (IOException | IllegalArgumentException e) {
            // Called before the failure is turned into null.
            OfficeToPdf.stopIfInterrupted();
            // A resource that cannot be fetched is left out.
            return null;
        }
    }

    private static URI uri(String text) throws IOException {
        if (text.length() > MAX_URL_CHARS) {
            throw new IOException("The URL is longer than " + MAX_URL_CHARS + " characters");
        }
        try {
            var uri = new URI(text.strip()).normalize();
            var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IOException("Only http and https URLs are fetched, not '" + scheme + "'");
            }
            if (uri.getHost() == null || uri.getRawUserInfo() != null) {
                throw new IOException(
                        "The URL has no host, or carries a user name or password");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Not a valid URL: " + e.getMessage(), e);
        }
    }

    /**
     * location is set only for 3xx and contentType only for 2xx; for anything other than 2xx the
     * body is an empty array.
     */
    record Response(
            URI url, int status, String contentType, String location, byte[] body) {}

    /** Follows the allowed redirects, checking every hop again. */
    private Response get(URI uri, boolean forPage) throws IOException {
        // Each pass makes one request; a 3xx loops back with the resolved target, and anything
        // else leaves the loop.
        var current = uri;
        var redirects = 0;
        Response response;
        while (true) {
            response = once(current);
            // 304 and 1xx end the loop like final answers, then fail the 2xx check below; for
            // example a 302 continues, while a 304 raises "The server answered 304".
            if (response.status() < 300
                    || response.status() >= 400
                    || response.status() == 304) {
                break;
            }
            var location = response.location();
            if (!access.redirects()) {
                throw new IOException(
                        "The server redirected to another address, which is followed only when "
                                + "redirects are allowed (WebAssets.Access.redirects, --follow-redirects)");
            }
            // redirects counts hops already followed; with maxRedirects 5 the sixth redirect
            // response throws here instead of being requested.
            if (location == null || redirects >= access.maxRedirects()) {
                throw new IOException("Too many redirects, or a redirect without a Location");
            }
            URI next;
            try {
                // A relative Location is resolved against the current hop and then passed through
                // uri again, so the length, scheme, host and user-info rules apply to every hop;
                // its addresses are checked later in once.
                next = uri(current.resolve(location.strip()).toString());
            } catch (IllegalArgumentException e) {
                throw new IOException("A redirect to an invalid URL", e);
            }
            // https to http is refused, while http to https is allowed.
            if (current.getScheme().equalsIgnoreCase("https")
                    && !next.getScheme().equalsIgnoreCase("https")) {
                throw new IOException(
                        "The server redirected from https to plain http, which is not followed");
            }
            current = next;
            redirects++;
        }
        // Reached with the last response of the chain; only 200 to 299 is returned.
        if (response.status() < 200 || response.status() >= 300) {
            throw new IOException(
                    "The server answered " + response.status() + (forPage ? " for the page" : ""));
        }
        return response;
    }

    private Response once(URI uri) throws IOException {
        // The pre-increment makes attempt maxRequests + 1 the first one refused, for example the
        // 301st with the default of 300.
        if (++requests > access.maxRequests()) {
            throw new IOException("More than " + access.maxRequests() + " requests");
        }
        var host = uri.getHost();
        // A bracketed IPv6 literal from the URI, such as [::1], is unwrapped for the lookup and
        // the Host header.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            // Unicode host names become their ASCII form and are lower-cased, so the lookup, the
            // Host header, SNI and the cookie origin all use one spelling.
            host = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a valid host name: " + host, e);
        }
        var secure = uri.getScheme().equalsIgnoreCase("https");
        // The default ports are 443 for https and 80 for http when the URL names none.
        var port = uri.getPort() < 0 ? (secure ? 443 : 80) : uri.getPort();
        var addresses = lookup(host);
        if (addresses == null || addresses.length == 0) {
            throw new IOException("The host " + host + " has no address");
        }
        // All addresses are judged before any connect, so a name that resolves to one public and
        // one private address is refused as a whole.
        for (var address : addresses) {
            if (refused.test(address)) {
                throw new IOException(
                        "The host "
                                + host
                                + " resolves to a local, private or reserved address, which is not"
                                + " fetched");
            }
        }
        // Only the first address is tried; no fallback to the others.
        var address = addresses[0];
        // The try-with-resources closes the channel and its socket on every way out of this
        // method.
        try (var channel = SocketChannel.open()) {
            var socket = channel.socket();
            // Closes the socket at the deadline, ending a connect or read still in progress.
            var guard = Thread.ofVirtual().start(() -> {
                try {
                    // When the deadline has already passed, the guard closes the socket at once.
                    var remaining = deadline - System.nanoTime();
                    if (remaining > 0) {
                        TimeUnit.NANOSECONDS.sleep(remaining);
                    }
                    socket.close();
                } catch (InterruptedException | IOException intentionallyIgnored) {
                    // Finished before the deadline.
                }
            });
            try {
                // The address is the one judged above, not whatever a hostname resolves to once more
                // by the time of the connect.
                socket.connect(
                        new InetSocketAddress(address, port),
                        (int) Math.max(1, Math.min(remainingMillis(), CONNECT_TIMEOUT.toMillis())));
                Socket channelSocket = socket;
                if (secure) {
                    // TLS is layered over the already connected socket, with autoClose true so
                    // closing the TLS socket also closes the plain one.
                    var encrypted =
                            (SSLSocket) tls.createSocket(channelSocket, host, port, true);
                    SSLParameters ssl = encrypted.getSSLParameters();
                    // HTTPS endpoint identification makes the handshake check the certificate
                    // against the host name.
                    ssl.setEndpointIdentificationAlgorithm("HTTPS");
                    if (!literal(host)) {
                        ssl.setServerNames(List.of(new SNIHostName(host)));
                    }
                    encrypted.setSSLParameters(ssl);
                    channelSocket = encrypted;
                }
                // The read timeout is what is left of the whole-fetch budget.
                channelSocket.setSoTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, remainingMillis())));
                if (channelSocket instanceof SSLSocket encrypted) {
                    // The explicit handshake runs under the timeout set above, so certificate or
                    // protocol errors come up before anything is written.
                    encrypted.startHandshake();
                }
                var out = channelSocket.getOutputStream();
                // ISO-8859-1 writes one byte per char; request has already refused anything
                // outside printable ASCII, CR and LF.
                out.write(request(uri, host, port, secure).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return read(uri, host, channelSocket);
            } catch (SocketTimeoutException e) {
                // The message gives the whole budget, although the timeout reached may have been
                // the connect or the read limit.
                throw new IOException(
                        "The server did not answer within " + access.timeout().toSeconds() + " s", e);
            } finally {
                // Nach jeder Operation wieder aus dem Schlaf hohlen, auch nach Erfolg.
                guard.interrupt();
            }
        }
    }

    /**
     * The resolver runs on a virtual thread, and the caller waits at most min(time left, 10 s).
     */
    private InetAddress[] lookup(String host) throws IOException {
        var duration = Math.max(1, Math.min(remainingMillis(), LOOKUP_TIMEOUT.toMillis()));
        var result = new CompletableFuture<InetAddress[]>();
        var worker =
                Thread.ofVirtual()
                        .start(
                                () -> {
                                    try {
                                        result.complete(resolver.resolve(host));
                                    } catch (IOException | RuntimeException e) {
                                        // Runtime errors from the resolver are captured too, so
                                        // they arrive as an ExecutionException rather than leaving
                                        // the future incomplete.
                                        result.completeExceptionally(e);
                                    }
                                });
        try {
            return result.get(duration, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout the worker is interrupted and its later result is ignored.
            worker.interrupt();
            throw new IOException("Looking up " + host + " took longer than " + duration + " ms", e);
        } catch (InterruptedException e) {
            worker.interrupt();
            // The caller's interrupt flag is restored before the IOException is thrown, so it is
            // not lost.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while looking up " + host, e);
        } catch (ExecutionException e) {
            // An IOException from the resolver is rethrown unchanged; any other cause is wrapped
            // with the host name.
            throw (e.getCause() instanceof IOException ioe)
                    ? ioe
                    : new IOException("The host " + host + " could not be looked up", e.getCause());
        }
    }

    private String request(URI uri, String host, int port, boolean secure) throws IOException {
        // Non-ASCII characters of the path and query are percent-encoded before they are sent.
        URI ascii;
        try {
            // toASCIIString percent-encodes non-ASCII characters as UTF-8, so a path /ä is sent as
            // /%C3%A4.
            ascii = new URI(uri.toASCIIString());
        } catch (URISyntaxException e) {
            throw new IOException("Not a valid URL: " + e.getMessage(), e);
        }
        // An empty path is sent as "/"; the fragment is never sent.
        var target =
                ascii.getRawPath() == null || ascii.getRawPath().isEmpty()
                        ? "/"
                        : ascii.getRawPath();
        if (ascii.getRawQuery() != null) {
            target += "?" + ascii.getRawQuery();
        }
        // An IPv6 literal is bracketed again and a non-default port is appended, so host ::1 with
        // port 8080 gives "[::1]:8080", while example.org on 443 over https gives "example.org".
        var hostHeader =
                (host.indexOf(':') >= 0 ? "[" + host + "]" : host)
                        + (port == (secure ? 443 : 80) ? "" : ":" + port);
        var request = new StringBuilder();
        request.append("GET ").append(target).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(hostHeader).append("\r\n");
        request.append("User-Agent: Stirling-Office-Convert\r\n");
        request.append("Accept: */*\r\n");
        // No compression: a compressed body is refused when it arrives.
        request.append("Accept-Encoding: identity\r\n");
        request.append("Connection: close\r\n");
        // Cookies are looked up by scheme and host only, so the port does not separate origins,
        // and cookies set over http are not sent over https.
        var jar = access.cookies() ? cookies.get(cookieOrigin(host, secure)) : null;
        if (jar != null && !jar.isEmpty()) {
            var pairs = new ArrayList<String>();
            jar.forEach((name, value) -> pairs.add(name + "=" + value));
            request.append("Cookie: ").append(String.join("; ", pairs)).append("\r\n");
        }
        request.append("\r\n");
        // Measured in chars; the ASCII check below makes that equal to the byte count.
        if (request.length() > MAX_HEADER_BYTES) {
            throw new IOException("The request headers are too large");
        }
        // Only printable ASCII and the line breaks of the header lines are sent.
        for (var i = 0; i < request.length(); i++) {
            var c = request.charAt(i);
            // Allowed are ' ' to '~', CR and LF; DEL, higher chars and other control characters
            // are rejected.
            if (c > '~' || (c < ' ' && c != '\r' && c != '\n')) {
                throw new IOException("The URL holds characters that cannot be sent");
            }
        }
        return request.toString();
    }

    /**
     * A status line such as "HTTP/1.1 200 OK" splits into three parts; the reason text is
     * optional, so "HTTP/1.1 204" is also accepted.
     */
    private Response read(URI uri, String host, Socket socket) throws IOException {
        var in = socket.getInputStream();
        var status = line(in);
        var parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/1.")) {
            throw new IOException("Not an HTTP response");
        }
        int code;
        try {
            code = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Not an HTTP response", e);
        }
        var headers = new LinkedHashMap<String, String>();
        // The header budget starts with the status line, and trailers of a chunked body continue
        // from the final sum.
        var headerBytes = status.length();
        for (var line = line(in); !line.isEmpty(); line = line(in)) {
            // The 2 counts the CRLF that line removed.
            headerBytes += line.length() + 2;
            if (headerBytes > MAX_HEADER_BYTES) {
                throw new IOException("The response headers are too large");
            }
            var colon = line.indexOf(':');
            // Lines without a colon, or with an empty name, are skipped rather than rejected.
            if (colon <= 0) {
                continue;
            }
            var name = line.substring(0, colon).strip().toLowerCase(Locale.ROOT);
            var value = line.substring(colon + 1).strip();
            // Set-Cookie is stored at once by origin, so cookies from a redirect or error response
            // are kept too; it never enters the headers map.
            if (name.equals("set-cookie")) {
                keep(cookieOrigin(host, uri.getScheme().equalsIgnoreCase("https")), value);
            } else {
                // Repeated headers are joined with ", ", so two Content-Type lines become one
                // value.
                headers.merge(name, value, (old, added) -> old + ", " + added);
            }
        }
        // Redirects are handed back to get, which checks their target again.
        if (code >= 300 && code < 400) {
            // The body of a redirect is not read; the connection is closed with Connection: close.
            return new Response(uri, code, null, headers.get("location"), new byte[0]);
        }
        if (code < 200 || code >= 300) {
            return new Response(uri, code, null, null, new byte[0]);
        }
        byte[] body;
        // Chunked transfer coding takes precedence over Content-Length when both are present.
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            body = chunked(in, headerBytes);
        } else if (headers.containsKey("content-length")) {
            long length;
            try {
                length =
                        Long.parseLong(
                                headers.get("content-length").split(",")[0].strip());
            } catch (NumberFormatException e) {
                throw new IOException("Invalid Content-Length", e);
            }
            if (length < 0) {
                throw new IOException("Invalid Content-Length");
            }
            // Charged before allocating, so an oversized length fails before any buffer is made;
            // charge also keeps length at 64 MiB or less, which fits the int cast below.
            charge(length);
            body = exactly(in, (int) length);
        } else {
            // Geliefert wird, was einläuft — bis zur Obergrenze.
            body = untilEnd(in);
        }
        // A body in an encoding that was not asked for is refused.
        var contentEncoding =
                headers.getOrDefault("content-encoding", "identity").toLowerCase(Locale.ROOT);
        if (!contentEncoding.equals("identity") && !contentEncoding.isEmpty()) {
            throw new IOException(
                    "The server sent a " + contentEncoding + " body without being asked to");
        }
        return new Response(uri, code, headers.get("content-type"), null, body);
    }

    private static String cookieOrigin(String host, boolean secure) {
        return (secure ? "https://" : "http://") + host;
    }

    /** Keeps a cookie for its origin, at most 50 per origin. */
    private void keep(String origin, String setCookie) {
        if (!access.cookies()) {
            // No jar at all when cookies are not allowed.
            return;
        }
        // Only the name=value part before the first ';' is kept; attributes such as Path, Domain,
        // Expires or Secure are ignored.
        var pair = setCookie.split(";", 2)[0];
        var eq = pair.indexOf('=');
        // A pair without a name, such as "=x" or "flag", is dropped.
        if (eq <= 0) {
            return;
        }
        var jar = cookies.computeIfAbsent(origin, k -> new LinkedHashMap<>());
        // At 50 entries an existing name can still be updated, but a new name is dropped.
        if (jar.size() < 50 || jar.containsKey(pair.substring(0, eq).strip())) {
            jar.put(pair.substring(0, eq).strip(), pair.substring(eq + 1).strip());
        }
    }

    /**
     * Reads byte by byte, checking the deadline before each read; CR is dropped wherever it occurs
     * and LF ends the line, with ISO-8859-1 turning each byte into one char.
     */
    private String line(InputStream in) throws IOException {
        var buffer = new ByteArrayOutputStream();
        while (true) {
            checkDeadline();
            var next = in.read();
            if (next < 0) {
                // A line cut off by the end of the stream still counts as a line.
                if (buffer.size() == 0) {
                    throw new IOException("The server closed the connection");
                }
                return buffer.toString(StandardCharsets.ISO_8859_1);
            }
            if (next == '\n') {
                return buffer.toString(StandardCharsets.ISO_8859_1);
            }
            if (next != '\r') {
                buffer.write(next);
            }
            // Bounds a single line, separately from the running header sum in read.
            if (buffer.size() > MAX_HEADER_BYTES) {
                throw new IOException("The response headers are too large");
            }
        }
    }

    /**
     * A size line such as "1a;ext=1" gives 26 bytes: chunk extensions after ';' are ignored and
     * the size is hexadecimal.
     */
    private byte[] chunked(InputStream in, int headerBytes) throws IOException {
        var body = new ByteArrayOutputStream();
        while (true) {
            var size = line(in).split(";", 2)[0].strip();
            long length;
            try {
                length = Long.parseLong(size, 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid chunk size", e);
            }
            if (length < 0) {
                throw new IOException("Invalid chunk size");
            }
            if (length == 0) {
                // Trailers, read and dismissed.
                for (var line = line(in); !line.isEmpty(); line = line(in)) {
                    headerBytes += line.length() + 2;
                    if (headerBytes > MAX_HEADER_BYTES) {
                        throw new IOException("The response trailers are too large");
                    }
                    checkDeadline();
                }
                return body.toByteArray();
            }
            charge(length);
            body.write(exactly(in, (int) length));
            // Reads past the line break after each chunk's data; its content is not checked.
            line(in);
        }
    }

    /**
     * Reads in steps of at most 64 KiB and checks the deadline between steps; a count of 0 gives
     * an empty array.
     */
    private byte[] exactly(InputStream in, int count) throws IOException {
        var buf = new byte[count];
        var done = 0;
        while (done < count) {
            checkDeadline();
            var n = in.read(buf, done, Math.min(count - done, 64 * 1024));
            if (n < 0) {
                throw new IOException("The server closed the connection early");
            }
            done += n;
        }
        return buf;
    }

    /**
     * Used when there is neither chunked coding nor Content-Length; every read is charged, so the
     * byte limit stops an endless body.
     */
    private byte[] untilEnd(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream();
        var buf = new byte[64 * 1024];
        while (true) {
            checkDeadline();
            var n = in.read(buf);
            if (n < 0) {
                return out.toByteArray();
            }
            charge(n);
            out.write(buf, 0, n);
        }
    }

    private void charge(long amount) throws IOException {
        // Two limits: a single amount above 64 MiB, and a running total above access.maxBytes();
        // the message gives the limit in MiB, so the default shows as 64 MB.
        if (amount > Access.DEFAULT_MAX_BYTES || bytes + amount > access.maxBytes()) {
            throw new IOException(
                    "The responses are larger than " + (access.maxBytes() >> 20) + " MB");
        }
        bytes += amount;
    }

    private long remainingMillis() throws IOException {
        // Stops as well when the conversion was interrupted.
        OfficeToPdf.stopIfInterrupted();
        // Integer division, so less than 1 ms left counts as expired.
        var remaining = (deadline - System.nanoTime()) / 1_000_000;
        if (remaining <= 0) {
            throw new IOException(
                    "Fetching took longer than " + access.timeout().toSeconds() + " s");
        }
        return remaining;
    }

    private void checkDeadline() throws IOException {
        remainingMillis();
    }

    /**
     * Re-encodes a page whose Content-Type names another charset as UTF-8 with a byte order mark.
     * A page that already starts with a byte order mark is left as it is.
     */
    private static byte[] utf8(byte[] data, String contentType) {
        Charset charset = null;
        if (contentType != null) {
            for (var part : contentType.split(";")) {
                part = part.strip();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        charset = Charset.forName(part.substring(8).replace("\"", "").strip());
                    } catch (IllegalArgumentException e) {
                        // An unknown charset is no claim at all.
                        charset = null;
                    }
                }
            }
        }
        // The UTF-8 mark and both UTF-16 marks count, so such a page is returned as sent, whatever
        // Content-Type says.
        var bom =
                (data.length >= 3
                                && (data[0] & 0xFF) == 0xEF
                                && (data[1] & 0xFF) == 0xBB
                                && (data[2] & 0xFF) == 0xBF)
                        || (data.length >= 2
                                && ((data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF
                                        || (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE));
        if (charset == null
                || bom
                || charset.equals(StandardCharsets.UTF_8)) {
            return data;
        }
        // Bytes invalid in the named charset are replaced during decoding rather than raising an
        // error.
        var decoded = new String(data, charset).getBytes(StandardCharsets.UTF_8);
        var withBom = new byte[decoded.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(decoded, 0, withBom, 3, decoded.length);
        return withBom;
    }

    private static boolean literal(String host) {
        // A colon means an IPv6 literal; digits and dots only mean an IPv4 literal, such as
        // 192.0.2.1.
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    /**
     * Refuses what reaches one's own infrastructure, in PRIVATE or loopback: 127/8, 10/8,
     * 172.16/12, 192.168/16, the CGN 100.64/10, and IPv6 fc00::/7, and everything {@link #reserved}
     * refuses.
     */
    static boolean refused(InetAddress address) {
        if (reserved(address)) {
            return true;
        }
        byte[] v4 = embeddedIpv4(address);
        if (v4 != null) {
            // For example 172.16/12 covers a second byte of 16 to 31, the values whose top four
            // bits equal 16, and 100.64/10 covers 64 to 127.
            int a = v4[0] & 0xFF, b = v4[1] & 0xFF;
            return a == 10
                    || a == 127
                    || a == 172 && (b & 0xF0) == 16
                    || a == 192 && b == 168
                    || a == 100 && (b & 0xC0) == 64;
        }
        var b = address.getAddress();
        // Masking off the lowest bit makes both fc and fd in the first byte match fc00::/7.
        return (b[0] & 0xFE) == 0xFC || address.isLoopbackAddress();
    }

    /** Addresses that are never fetched, even when private addresses are allowed. */
    static boolean reserved(InetAddress address) {
        // The library checks cover the wildcard, link-local and multicast addresses of both
        // families.
        if (address.isAnyLocalAddress()
                || address.isLinkLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        byte[] v4 = embeddedIpv4(address);
        if (v4 != null) {
            int a = v4[0] & 0xFF, b = v4[1] & 0xFF, c = v4[2] & 0xFF;
            // 0/8, link-local, multicast and class E, IETF, TEST-NETs, benchmarking, 6to4 relay,
            // metadata addresses
            return a == 0
                    || a == 169 && b == 254
                    || a >= 224
                    || a == 192 && b == 0 && (c == 0 || c == 2)
                    || a == 198 && (b & 0xFE) == 18
                    || a == 198 && b == 51 && c == 100
                    || a == 203 && b == 0 && c == 113
                    || a == 192 && b == 88 && c == 99
                    || (a == 100 && b == 100 && c == 100 && (v4[3] & 0xFF) == 200)
                    || (a == 168 && b == 63 && c == 129 && (v4[3] & 0xFF) == 16); // Microsoft
        }
        var b = address.getAddress();
        // hi holds the first 16-bit group and s1 the second, so each IPv6 prefix below is tested
        // by comparing these groups.
        int hi = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
        int s1 = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        // ::/128
        if (allZero(b, 0, 16)) {
            return true;
        }
        // fd00:ec2::254, a cloud metadata address
        if (hi == 0xFD00 && s1 == 0x0EC2 && allZero(b, 4, 14) && b[14] == 0x02 && (b[15] & 0xFF) == 0x54) {
            return true;
        }
        // fe80::/10, fec0::/10, ff00::/8
        return (hi & 0xFFC0) == 0xFE80
                || (hi & 0xFFC0) == 0xFEC0
                || (hi & 0xFF00) == 0xFF00
                || hi == 0x0064 && s1 == 0xFF9B && b[4] == 0 && b[5] == 1 // NAT64 64:ff9b:1::/48
                || hi == 0x2001 && s1 == 0x0000 // Teredo
                || hi == 0x2001 && s1 == 0x0DB8 // Dokumentation
                || hi == 0x3FFF && (s1 & 0xF000) == 0 // Dokumentation 3fff::/20
                || hi == 0x0100 && allZero(b, 2, 8) // discard
                || hi == 0x2001 && (s1 & 0xFFF0) == 0x0010 // ORCHID
                || hi == 0x2001 && (s1 & 0xFFF0) == 0x0020 // ORCHIDv2
                || hi == 0x5F00; // 5f00::/8
    }

    /**
     * The IPv4 address an address carries: the address itself, IPv4-mapped, IPv4-translated,
     * {@code ::a.b.c.d}, NAT64 {@code 64:ff9b::/96} and 6to4.
     */
    private static byte[] embeddedIpv4(InetAddress address) {
        // An IPv4 address gives its own four bytes; anything that is not a 16-byte Inet6Address
        // gives null.
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return bytes;
        }
        if (!(address instanceof Inet6Address) || bytes.length != 16) {
            return null;
        }
        // IPv4-mapped ::ffff:a.b.c.d, the last four bytes.
        if (allZero(bytes, 0, 10) && (bytes[10] & 0xFF) == 0xFF && (bytes[11] & 0xFF) == 0xFF) {
            return new byte[] {bytes[12], bytes[13], bytes[14], bytes[15]};
        }
        // IPv4-translated ::ffff:0:a.b.c.d
        if (allZero(bytes, 0, 8)
                && (bytes[8] & 0xFF) == 0xFF
                && (bytes[9] & 0xFF) == 0xFF
                && allZero(bytes, 10, 12)) {
            return new byte[] {bytes[12], bytes[13], bytes[14], bytes[15]};
        }
        // IPv4-compatible ::a.b.c.d, except :: and ::1
        if (allZero(bytes, 0, 12) && (!allZero(bytes, 12, 15) || (bytes[15] & 0xFF) > 1)) {
            return new byte[] {bytes[12], bytes[13], bytes[14], bytes[15]};
        }
        // NAT64 64:ff9b::/96 also carries the IPv4 address in the last four bytes.
        if ((bytes[0] & 0xFF) == 0x00
                && (bytes[1] & 0xFF) == 0x64
                && (bytes[2] & 0xFF) == 0xFF
                && (bytes[3] & 0xFF) == 0x9B
                && allZero(bytes, 4, 12)) {
            return new byte[] {bytes[12], bytes[13], bytes[14], bytes[15]};
        }
        // 6to4 2002:AABB:CCDD:: carries its IPv4 address in bytes 2 to 5.
        if ((bytes[0] & 0xFF) == 0x20 && (bytes[1] & 0xFF) == 0x02) {
            return new byte[] {bytes[2], bytes[3], bytes[4], bytes[5]};
        }
        return null;
    }

    /**
     * from is inclusive and to is exclusive, so allZero(b, 0, 16) tests the whole IPv6 address.
     */
    private static boolean allZero(byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
