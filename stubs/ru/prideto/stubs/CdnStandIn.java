/*
 * Stand-in for the video CDN (v16.tiktokcdn.com, a host ClipSource allows): /video/<name>.mp4 is a
 * 100,000-byte file that starts as an mp4 (ftyp box), served with Range in parts of at most
 * PART_SIZE bytes (206 with Content-Range), so a client must resume to get it whole. Other paths
 * answer an HTML page.
 */
package ru.prideto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CdnStandIn {
    public static final byte[] VIDEO = new byte[100_000];
    /** The largest part one answer carries. */
    static final int PART_SIZE = 60_000;

    static {
        new Random(42).nextBytes(VIDEO);
        byte[] box = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        System.arraycopy(box, 0, VIDEO, 0, box.length);
    }

    private CdnStandIn() {}

    static void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().matches("/video/[A-Za-z0-9_-]+\\.mp4")) {
            StandIn.send(exchange, 200, "text/html", "<html><body>Видео нет</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher range = Pattern.compile("bytes=([0-9]+)-").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        int start = range.matches() ? Integer.parseInt(range.group(1)) : 0;
        if (start >= VIDEO.length) { StandIn.send(exchange, 416, "text/plain", new byte[0]); return; }
        int end = Math.min(VIDEO.length, start + PART_SIZE) - 1;
        byte[] part = java.util.Arrays.copyOfRange(VIDEO, start, end + 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + VIDEO.length);
        StandIn.send(exchange, 206, "video/mp4", part);
    }
}
