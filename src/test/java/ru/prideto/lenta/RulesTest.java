/*
 * Tests the static rule classes with plain JUnit, on no device. The rules cover link parsing and
 * the lang parameter, the web policy for install and ad URLs, and the clip source checks. They
 * also cover update feed parsing, publisher URL rules, checked copying, package validation and
 * announcement links. Each test pairs an accepted input with inputs that differ from it in one
 * detail and must be refused. feed builds a valid update feed and swaps in one field, so each
 * refused case isolates a single rule.
 */
package ru.prideto.lenta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ru.prideto.shared.MobileLinks;

/** The pure rules the jobs rest on; no device needed. */
public class RulesTest {
    private static final String POST = "https://www.tiktok.com/@lenta.user/video/1234567890123";

    @Test public void videoLinks() {
        assertEquals("https://vm.tiktok.com/ZMabc/", VideoLink.urlFromText("see https://example.org/x and http://vm.tiktok.com/ZMabc/)."));
        assertNull(VideoLink.urlFromText("no link here https://example.org/"));
        VideoLink photo = VideoLink.parse("Look: https://m.tiktok.com/@a_b/photo/12345678901/?lang=en");
        assertEquals("https://www.tiktok.com/@a_b/photo/12345678901", photo.url);
        assertEquals("@a_b", photo.author);
        assertEquals("https://www.tiktok.com/player/v1/12345678901?controls=0&loop=1&autoplay=1", photo.playerUrl());
        // An id as short as 123 is refused, and a live page has no id at all.
        assertNull(VideoLink.parse("https://www.tiktok.com/@a/video/123"));
        assertNull(VideoLink.parse("https://www.tiktok.com/@a/live"));
        // isTikTokUrl accepts an explicit port 443 but refuses user info, other ports, lookalike
        // suffix hosts and plain http.
        assertTrue(VideoLink.isTikTokUrl("https://tiktok.com:443/x"));
        assertFalse(VideoLink.isTikTokUrl("https://user@www.tiktok.com/"));
        assertFalse(VideoLink.isTikTokUrl("https://www.tiktok.com:8443/"));
        assertFalse(VideoLink.isTikTokUrl("https://nottiktok.com/"));
        assertFalse(VideoLink.isTikTokUrl("http://www.tiktok.com/"));
    }

    @Test public void videoLanguageRewritesOnlyTheLangParameter() {
        // Only the lang parameter is replaced, matched regardless of case, and moved to the end
        // before the fragment.
        assertEquals("https://www.tiktok.com/search?q=a%20b&x=1&lang=en-US#top",
                VideoLanguage.apply("https://www.tiktok.com/search?q=a%20b&LANG=ru-RU&x=1#top", "en"));
        // The value all removes lang and gives no Accept-Language, an unsupported code like de
        // falls back to ru-RU, and URLs outside the site keep their own lang.
        assertEquals("https://www.tiktok.com/foryou", VideoLanguage.apply("https://www.tiktok.com/foryou?lang=ru-RU", "all"));
        assertEquals("https://www.tiktok.com/foryou?lang=ru-RU", VideoLanguage.apply("https://www.tiktok.com/foryou", "de"));
        assertEquals("https://example.org/?lang=xx", VideoLanguage.apply("https://example.org/?lang=xx", "en"));
        assertEquals("", VideoLanguage.acceptLanguage("all"));
    }

    @Test public void webPolicy() {
        // Install links are recognised by an intent scheme, an app scheme, a store package, an
        // app-store page, a onelink host or a download-app path.
        for (String install : new String[]{"intent://x#Intent;end", "snssdk1233://feed",
                "https://play.google.com/store/apps/details?id=com.zhiliaoapp.musically",
                "https://apps.apple.com/us/app/x/id835599320", "https://tiktok-us.onelink.me/abc",
                "https://www.tiktok.com/download-app/ios"})
            assertTrue(install, TikTokWebPolicy.isAppInstallUrl(install));
        // A store page for another package, the /downloads path and text that is no URL are not
        // install links.
        for (String page : new String[]{POST, "https://play.google.com/store/apps/details?id=org.other",
                "https://www.tiktok.com/downloads", "not a url"})
            assertFalse(page, TikTokWebPolicy.isAppInstallUrl(page));
        // Ad hosts match on a whole domain label and only over http or https.
        assertTrue(TikTokWebPolicy.isAdvertisingUrl("http://x.doubleclick.net/ad"));
        assertTrue(TikTokWebPolicy.isAdvertisingUrl("https://ads.tiktok.com/i"));
        assertFalse(TikTokWebPolicy.isAdvertisingUrl("https://notdoubleclick.net/"));
        assertFalse(TikTokWebPolicy.isAdvertisingUrl("ftp://doubleclick.net/"));
        // browserUserAgent swaps the Android platform for a desktop Linux one and drops
        // Version/4.0 and Mobile, as the two strings shown here differ.
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit Chrome/120 Safari/537",
                TikTokWebPolicy.browserUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit Version/4.0 Chrome/120 Mobile Safari/537"));
    }

    @Test public void clipSource() throws Exception {
        // Only https mp4 files on tiktokcdn hosts, the -eu one included, are allowed; a playlist,
        // a lookalike host, http and blob: are not.
        assertTrue(ClipSource.isAllowed("https://v16.tiktokcdn-eu.com/v/a.mp4?x=1"));
        assertFalse(ClipSource.isAllowed("https://v16.tiktokcdn.com/v/list.m3u8"));
        assertFalse(ClipSource.isAllowed("https://nottiktokcdn.com/a.mp4"));
        assertFalse(ClipSource.isAllowed("http://v16.tiktokcdn.com/a.mp4"));
        assertFalse(ClipSource.isAllowed("blob:https://www.tiktok.com/1"));
        // range reads a Content-Range reply for a request that starts at 100 and returns the start
        // and the total: bytes 100-199/1000 gives {100, 1000}.
        assertArrayEquals(new long[]{100, 1000}, ClipSource.range("bytes 100-199/1000", 100));
        // Refused: a different start, an end before the start, an end at the total, an unknown
        // total, a total above MAX_BYTES, and a total too large for a long.
        for (String bad : new String[]{"bytes 0-199/1000", "bytes 100-99/1000", "bytes 100-1000/1000",
                "bytes 100-199/*", "bytes 100-199/" + (ClipSource.MAX_BYTES + 1), "bytes 100-199/99999999999999999999"})
            assertThrows(bad, IOException.class, () -> ClipSource.range(bad, 100));
        // extension looks at the first bytes read: an ftyp header with a brand gives mp4 and the
        // four bytes shown give webm, while an 11-byte ftyp read with a zero brand fails.
        assertEquals("mp4", ClipSource.extension(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 12));
        assertEquals("webm", ClipSource.extension(new byte[]{0x1a, 0x45, (byte) 0xdf, (byte) 0xa3}, 4));
        assertThrows(IOException.class, () -> ClipSource.extension(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 0, 0, 0, 0}, 11));
    }

    private static String feed(String change, Object value) throws Exception {
        // The accepted feed: schema 1, the app package, code 10, name 0.2.3, minSdk 24 and one
        // universal APK on the publisher origin with a 64-digit hash and its size.
        JSONObject feed = new JSONObject().put("schemaVersion", 1).put("packageName", "ru.prideto.lenta")
                .put("versionCode", 10).put("versionName", "0.2.3").put("minSdk", 24)
                .put("apks", new JSONArray().put(new JSONObject().put("abi", "universal")
                        .put("url", "https://origin.publisher.example/updates/android/lenta/a.apk")
                        .put("sha256", "ab".repeat(32)).put("size", 1000)));
        if (change != null) feed.put(change, value);
        return feed.toString();
    }

    @Test public void updateOffers() throws Exception {
        UpdateOffer offer = UpdateOffer.parse(feed(null, null), "ru.prideto.lenta");
        assertEquals(10, offer.versionCode);
        assertEquals(1000, offer.size);
        // Refused one field at a time: another package, versionName 0.3, minSdk 23, and a
        // versionCode just past the int range.
        assertThrows(Exception.class, () -> UpdateOffer.parse(feed(null, null), "ru.other"));
        assertThrows(Exception.class, () -> UpdateOffer.parse(feed("versionName", "0.3"), "ru.prideto.lenta"));
        assertThrows(Exception.class, () -> UpdateOffer.parse(feed("minSdk", 23), "ru.prideto.lenta"));
        assertThrows(Exception.class, () -> UpdateOffer.parse(feed("versionCode", 2147483648L), "ru.prideto.lenta"));
        // A second, arm64-v8a entry with no url, hash or size makes the whole list refused.
        JSONArray split = new JSONArray(new JSONObject(feed(null, null)).getJSONArray("apks").toString())
                .put(new JSONObject().put("abi", "arm64-v8a"));
        assertThrows(Exception.class, () -> UpdateOffer.parse(feed("apks", split), "ru.prideto.lenta"));
        // An APK on a host outside the publisher domain is refused.
        JSONArray elsewhere = new JSONArray().put(new JSONObject().put("abi", "universal")
                .put("url", "https://evil.example/updates/android/lenta/a.apk").put("sha256", "ab".repeat(32)).put("size", 1000));
        assertThrows(Exception.class, () -> UpdateOffer.parse(feed("apks", elsewhere), "ru.prideto.lenta"));
    }

    @Test public void publisherUrls() {
        // The edge, origin, mirror and upper-case PORTAL subdomains pass under the lenta updates
        // path, over https, on the default port, with a query allowed.
        for (String host : new String[]{"edge", "origin", "mirror", "PORTAL"})
            assertTrue(host, UpdatePolicy.publisherUrl("https://" + host + ".publisher.example/updates/android/lenta/update.json?t=1"));
        // Refused: another host, http, port 8443, a dot segment whether plain or written as %2e, a
        // fragment, and another app's path.
        for (String url : new String[]{"https://alpha.example/updates/android/lenta/update.json",
                "http://edge.publisher.example/updates/android/lenta/update.json",
                "https://edge.publisher.example:8443/updates/android/lenta/update.json",
                "https://edge.publisher.example/updates/android/lenta/../other.json",
                "https://edge.publisher.example/updates/android/lenta/a%2e.json",
                "https://edge.publisher.example/updates/android/lenta/a.json#x",
                "https://edge.publisher.example/updates/android/other/a.json"})
            assertFalse(url, UpdatePolicy.publisherUrl(url));
    }

    @Test public void copyVerifiedChecksSizeAndHash() throws Exception {
        byte[] data = "pro1 lenta update".getBytes("UTF-8");
        StringBuilder hex = new StringBuilder();
        // The expected hash is given in upper-case hex, so accepting it shows the comparison
        // ignores case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02X", b & 0xff));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        long[] last = {-1};
        // The copy writes every byte, reports progress that ends at the full length, and checks
        // both the size and the hash.
        UpdatePolicy.copyVerified(new ByteArrayInputStream(data), output, data.length, hex.toString(), got -> last[0] = got, () -> { });
        assertArrayEquals(data, output.toByteArray());
        assertEquals(data.length, last[0]);
        // A declared size one byte larger than the input fails.
        assertThrows(IOException.class, () -> UpdatePolicy.copyVerified(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), data.length + 1, hex.toString(), got -> { }, () -> { }));
        ByteArrayOutputStream capped = new ByteArrayOutputStream();
        // An input longer than its declared size fails, and nothing at all reaches the output.
        assertThrows(IOException.class, () -> UpdatePolicy.copyVerified(new ByteArrayInputStream(data),
                capped, data.length - 1, hex.toString(), got -> { }, () -> { }));
        assertEquals(0, capped.size());
        // A hash of all zeros fails, and an IOException thrown by the last callback makes the copy
        // fail too.
        assertThrows(IOException.class, () -> UpdatePolicy.copyVerified(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), data.length, "0".repeat(64), got -> { }, () -> { }));
        assertThrows(IOException.class, () -> UpdatePolicy.copyVerified(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), data.length, hex.toString(), got -> { }, () -> { throw new IOException("stop"); }));
    }

    @Test public void packageValidation() throws Exception {
        Set<String> signers = Set.of("a1");
        // The accepted call has the package matching, 9 then 10 in the fifth and seventh places,
        // minSdk 24 against 35, and equal signer sets {a1}.
        UpdatePolicy.validatePackage("ru.prideto.lenta", 10, "0.2.3", 24, 9, "ru.prideto.lenta", 10, "0.2.3", 24, 35, signers, Set.of("a1"));
        // Each refused call changes one thing: the second package, the fifth argument set to 10, a
        // minSdk of 36 against 35, empty signer sets, or a second signer set {b2} unlike {a1}.
        assertThrows(IOException.class, () -> UpdatePolicy.validatePackage("ru.prideto.lenta", 10, "0.2.3", 24, 9,
                "ru.other", 10, "0.2.3", 24, 35, signers, signers));
        assertThrows(IOException.class, () -> UpdatePolicy.validatePackage("ru.prideto.lenta", 10, "0.2.3", 24, 10,
                "ru.prideto.lenta", 10, "0.2.3", 24, 35, signers, signers));
        assertThrows(IOException.class, () -> UpdatePolicy.validatePackage("ru.prideto.lenta", 10, "0.2.3", 24, 9,
                "ru.prideto.lenta", 10, "0.2.3", 36, 35, signers, signers));
        assertThrows(IOException.class, () -> UpdatePolicy.validatePackage("ru.prideto.lenta", 10, "0.2.3", 24, 9,
                "ru.prideto.lenta", 10, "0.2.3", 24, 35, Set.of(), Set.of()));
        assertThrows(IOException.class, () -> UpdatePolicy.validatePackage("ru.prideto.lenta", 10, "0.2.3", 24, 9,
                "ru.prideto.lenta", 10, "0.2.3", 24, 35, signers, Set.of("b2")));
    }

    @Test public void announcementLinks() {
        // safe accepts https links to the named channel and bot on t.me, with a start parameter
        // for the bot, and clean paths on the updates host.
        assertTrue(MobileLinks.safe("https://t.me/examplechannel"));
        assertTrue(MobileLinks.safe("https://t.me/pridetobot?start=lenta_1"));
        assertTrue(MobileLinks.safe("https://updates.acme.example/lenta/0.2.3"));
        // Refused: http, another t.me name, an added query or fragment, a port, another host, a
        // dot segment, an encoded character, a query on the updates host, user info and a
        // 500-character name.
        for (String url : new String[]{"http://t.me/examplechannel", "https://t.me/abc", "https://t.me/examplechannel?x=1",
                "https://t.me:8443/examplechannel", "https://t.me/examplechannel#x", "https://evil.example/",
                "https://updates.acme.example/a/../b", "https://updates.acme.example/a%20b", "https://updates.acme.example/a?x=1",
                "https://user@t.me/examplechannel", "https://t.me/" + "a".repeat(500)})
            assertFalse(url, MobileLinks.safe(url));
    }
}
