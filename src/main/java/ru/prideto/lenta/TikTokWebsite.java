/*
 * Prepares the page scripts for TikTok web views and attaches them. The constructor reads three
 * bundled scripts once and joins them into one string. install and refresh each put a line in
 * front of it that, on an https tiktok.com host, sets window.__pro1Prefs to the saved video
 * language. install also sets the desktop user agent and registers the script to run at document
 * start on three TikTok origins, keeping one handler per web view; refresh runs it again in the
 * current page.
 */
package ru.prideto.lenta;

import android.content.Context;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Injects the bundled TikTok shell scripts into web views. */
final class TikTokWebsite {
    private final Context context;
    private final String script;
    /**
     * Weak keys let a discarded WebView drop out of the map along with its handler, and the map
     * lets install replace a view's earlier registration.
     */
    private final WeakHashMap<WebView, ScriptHandler> handlers = new WeakHashMap<>();

    TikTokWebsite(Context context) {
        // The application context is kept so the helper holds no activity. Assets are read right
        // away, so a missing asset makes construction fail.
        this.context = context.getApplicationContext();
        script = readAsset(context, "tiktok-media.js") + "\n"
                + readAsset(context, "tiktok-shell.js") + "\n"
                + readAsset(context, "tiktok-preload.js");
    }

    private static String readAsset(Context context, String name) {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset in 4 KB chunks until read returns -1, then decodes the bytes as
            // UTF-8.
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("TikTok presentation asset is missing", exception);
        }
    }

    private String configuredScript() {
        return "if(location.protocol==='https:'&&/^(www\\.|m\\.)?tiktok\\.com$/"
                + ".test(location.hostname))window.__pro1Prefs={language:"
                + JSONObject.quote(VideoLanguage.normalize(context.getSharedPreferences("lenta", Context.MODE_PRIVATE)
                .getString("video_language", "ru"))) + "};\n"
                + script;
    }

    void install(WebView web) {
        web.getSettings().setUserAgentString(
                TikTokWebPolicy.browserUserAgent(web.getSettings().getUserAgentString()));
        // Without document-start script support, only the user agent is changed.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        // Removing the old handler first stops a reinstall from injecting the script twice and
        // lets a new language setting take effect.
        ScriptHandler old = handlers.remove(web);
        if (old != null) old.remove();
        handlers.put(web, WebViewCompat.addDocumentStartJavaScript(web, configuredScript(),
                new HashSet<>(Arrays.asList("https://tiktok.com",
                        "https://www.tiktok.com", "https://m.tiktok.com"))));
    }

    void refresh(WebView web, String url) {
        // Runs the script in the loaded page only when the URL is a TikTok URL.
        if (VideoLink.isTikTokUrl(url)) web.evaluateJavascript(configuredScript(), null);
    }
}
