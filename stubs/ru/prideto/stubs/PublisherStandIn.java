/*
 * Stand-in for the update publisher: update-v2.json on edge.publisher.example, update.json on
 * origin and mirror (the ?t= query is ignored), and the APK the feed names, on origin and on
 * portal. versionCode, versionName, minSdk and notes come from stubs/publisher.json; the APK is
 * built from them with aapt, and the feed's sha256 and size are computed from that file.
 */
package ru.prideto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublisherStandIn {
    public static final String APK_PATH = "/updates/android/lenta/lenta-update.apk";
    /** The release as the data file gives it; a test may change it. */
    public static JSONObject release;
    /** Hosts that answer 503, to play an outage; a test may fill it. */
    public static final Set<String> failing = new HashSet<>();
    /** Feed requests served, by host. */
    public static final java.util.List<String> served = new java.util.ArrayList<>();
    private static String built;
    private static byte[] apk;

    static { reset(); }

    private PublisherStandIn() {}

    public static synchronized void reset() {
        try { release = new JSONObject(ServiceStandIn.read("publisher.json")); }
        catch (Exception error) { throw new IllegalStateException(error); }
        failing.clear();
        served.clear();
    }

    /** The APK for the current release, built with aapt when the release changed. */
    public static synchronized byte[] apk() throws Exception {
        String key = release.getLong("versionCode") + "/" + release.getString("versionName") + "/" + release.getInt("minSdk");
        if (key.equals(built)) return apk;
        File folder = new File("target/stubs/publisher");
        folder.mkdirs();
        File manifest = new File(folder, "AndroidManifest.xml"), output = new File(folder, "lenta-update.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"ru.prideto.lenta\" android:versionCode=\"" + release.getLong("versionCode")
                + "\" android:versionName=\"" + release.getString("versionName") + "\"><uses-sdk android:minSdkVersion=\""
                + release.getInt("minSdk") + "\"/><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", output.getPath())
                .redirectErrorStream(true).start();
        aapt.getInputStream().readAllBytes();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        apk = Files.readAllBytes(output.toPath());
        built = key;
        return apk;
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    static synchronized void handle(HttpExchange exchange, String host) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (failing.contains(host)) { StandIn.send(exchange, 503, "text/plain", new byte[0]); return; }
        boolean feed = host.equals("edge.publisher.example") ? path.equals("/updates/android/lenta/update-v2.json")
                : (host.equals("origin.publisher.example") || host.equals("mirror.publisher.example"))
                && path.equals("/updates/android/lenta/update.json");
        if (feed) {
            served.add(host);
            byte[] file = apk();
            JSONObject answer = new JSONObject().put("schemaVersion", 1).put("packageName", "ru.prideto.lenta")
                    .put("versionCode", release.getLong("versionCode")).put("versionName", release.getString("versionName"))
                    .put("minSdk", release.getInt("minSdk")).put("notes", release.optString("notes", ""))
                    .put("apks", new JSONArray().put(new JSONObject().put("abi", "universal")
                            .put("url", "https://origin.publisher.example" + APK_PATH)
                            .put("sha256", release.optString("sha256", sha256(file))).put("size", file.length)));
            StandIn.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(APK_PATH) && (host.equals("origin.publisher.example") || host.equals("portal.publisher.example"))) {
            StandIn.send(exchange, 200, "application/vnd.android.package-archive", apk());
        } else StandIn.send(exchange, 404, "text/plain", new byte[0]);
    }
}
