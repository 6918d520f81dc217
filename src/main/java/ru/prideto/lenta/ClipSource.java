/*
 * Static helpers that limit downloads to a fixed set of hosts and check server answers. isAllowed
 * gates every URL before a request, range checks a Content-Range header against the offset that
 * was asked for, and extension identifies the container from its first bytes.
 */
package ru.prideto.lenta;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Проверяет TikTok CDN и разбирает HTTP Range загрузки исходника. */
public final class ClipSource {

    /**
     * A 512 MiB cap, applied both to the announced total and to the bytes actually received.
     */
    public static final long MAX_BYTES = 512L * 1024 * 1024;
    /**
     * Matches only the complete 'bytes start-end/total' form, so a '*' in place of a number does
     * not match.
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

    private ClipSource() {}

    /**
     * Accepts only https URLs of at most 4096 characters that have a host, no user info and the
     * default or 443 port, on a listed domain or one of its subdomains. Playlist and segment paths
     * are refused, and input that URI.create rejects returns false.
     */
    public static boolean isAllowed(String value) {
        if (value == null || value.length() > 4096) return false;
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (uri.getPath().toLowerCase(Locale.ROOT).matches(".*\\.(m3u8|mpd|m4s)$")) {
                return false;
            }
            for (String allowed : new String[] {
                    "tiktok.com", "tiktokv.com", "tiktokcdn.com", "tiktokcdn-eu.com",
                    "tiktokcdn-us.com", "byteoversea.com", "ibytedtos.com", "muscdn.com" }) {
                // The leading dot makes 'v16.tiktokcdn.com' match while 'nottiktok.com' does not.
                if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
            }
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return false;
    }

    /**
     * Returns the length of this part and the full size; for example 'bytes 100-199/1000' with
     * expectedStart 100 gives {100, 1000}. It throws if the start differs, end is below start,
     * total is not above end or total is above MAX_BYTES. Numbers too long for a long are rethrown
     * as IOException.
     */
    public static long[] range(String header, long expectedStart) throws IOException {
        Matcher match = RANGE.matcher(header == null ? "" : header);
        if (!match.matches()) throw new IOException("Некорректный диапазон видеопотока");
        try {
            long start = Long.parseLong(match.group(1));
            long end = Long.parseLong(match.group(2));
            long total = Long.parseLong(match.group(3));
            if (start != expectedStart || end < start || total <= end || total > MAX_BYTES) {
                throw new IOException("Некорректный размер видеопотока");
            }
            return new long[] { end - start + 1, total };
        } catch (NumberFormatException error) {
            throw new IOException("Некорректный диапазон видеопотока", error);
        }
    }

    /**
     * length is the number of bytes actually read, so a short header is not misread. The mp4 test
     * needs 12 bytes with the 'ftyp' marker at offset 4; the webm test needs the fixed four-byte
     * signature at offset 0.
     */
    public static String extension(byte[] header, int length) throws IOException {
        if (length >= 12 && header[4] == 'f' && header[5] == 't'
                && header[6] == 'y' && header[7] == 'p') return "mp4";
        if (length >= 4 && (header[0] & 0xff) == 0x1a && (header[1] & 0xff) == 0x45
                && (header[2] & 0xff) == 0xdf && (header[3] & 0xff) == 0xa3) return "webm";
        throw new IOException("Сервер вернул не исходный видеофайл");
    }
}
