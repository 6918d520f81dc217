/*
 * Applies string rules to URLs seen by the TikTok web view: it builds a desktop-style user agent,
 * detects links that lead to a store or app install, and detects known advertising hosts. Each
 * check is pure and limited to 8192 characters. A null or unparsable URL returns false instead of
 * throwing.
 */
package ru.prideto.lenta;

import java.net.URI;
import java.util.Locale;

/** URL rules for the TikTok web view. */
public final class TikTokWebPolicy {
    private TikTokWebPolicy() {}

    public static String browserUserAgent(String value) {
        // Replaces the first parenthesised device group with a Linux desktop token and drops the
        // "Version/4.0 " and "Mobile " markers. For example, "Mozilla/5.0 (Linux; Android 14) ...
        // Version/4.0 Chrome/120 Mobile Safari" becomes "Mozilla/5.0 (X11; Linux x86_64) ...
        // Chrome/120 Safari".
        return value.replaceFirst("\\([^)]*\\)", "(X11; Linux x86_64)")
                .replace("Version/4.0 ", "").replace("Mobile ", "");
    }

    /** Detects TikTok store and app-install links. */
    public static boolean isAppInstallUrl(String value) {
        if (value == null || value.length() > 8192) return false;
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            scheme = scheme.toLowerCase(Locale.ROOT);
            // These app and store schemes count as install links whatever the host.
            if (scheme.matches("snssdk[0-9]+") || scheme.equals("intent")
                    || scheme.equals("market") || scheme.equals("itms-apps")
                    || scheme.equals("tiktok") || scheme.equals("musically")) {
                return true;
            }
            String host = uri.getHost();
            // From here on, only http and https URLs with a host can match.
            if (host == null || !scheme.equals("https") && !scheme.equals("http")) return false;
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            String query = uri.getQuery() == null ? "" : uri.getQuery().toLowerCase(Locale.ROOT);
            if (host.equals("play.google.com")) {
                // A Play Store page matches only when the query names one of the two listed
                // package ids.
                return path.startsWith("/store/apps/")
                        && (query.contains("id=com.zhiliaoapp.musically")
                        || query.contains("id=com.ss.android.ugc.trill"));
            }
            if (host.equals("apps.apple.com") || host.equals("itunes.apple.com")) {
                // An App Store link matches on "tiktok" in the path or on one of two numeric ids,
                // for example "/us/app/x/id835599320".
                return path.contains("tiktok")
                        || path.matches(".*/id(1235601864|835599320)(/.*)?");
            }
            // For example, tiktok-us.onelink.me matches.
            if (host.matches("(tiktok[a-z0-9-]*|musically|snssdk[0-9]+)\\.onelink\\.me")) {
                return true;
            }
            // Any other TikTok link matches only on a download path, such as /download-app/ios.
            return VideoLink.isTikTokUrl(value) && path
                    .matches("/(download|download-app|get-app)(/.*)?");
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /** Matches known ad hosts and their subdomains. */
    public static boolean isAdvertisingUrl(String value) {
        if (value == null || value.length() > 8192) return false;
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    && !"http".equalsIgnoreCase(uri.getScheme())) return false;
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String domain : new String[] {"doubleclick.net", "googlesyndication.com",
                    "googleadservices.com", "ads.tiktok.com", "ads.tiktokcdn.com"}) {
                // A host matches exactly or on a dot boundary, so x.doubleclick.net matches and
                // notdoubleclick.net does not.
                if (host.equals(domain) || host.endsWith("." + domain)) return true;
            }
            return false;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
