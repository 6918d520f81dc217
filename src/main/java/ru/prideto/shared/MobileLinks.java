/*
 * Decides whether an announcement link may be opened, allowing only two host patterns over https.
 */
package ru.prideto.shared;

import java.net.URI;

public final class MobileLinks {
    // Accepts only plain https links to a Telegram name or to a page on the update host.
    public static boolean safe(String raw) {
        try {
            URI uri = new URI(raw);
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getFragment() != null) return false;
            // getPort() is -1 when no port is written, so only the default port or an explicit 443
            // passes.
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            if (raw.length() > 500) return false;
            if ("t.me".equals(uri.getHost()))
                return uri.getPath().matches("/[A-Za-z0-9_]{5,32}") && (uri.getQuery() == null || uri.getQuery().matches("start=[A-Za-z0-9_-]{1,64}"));
            // For the update host, any query, any percent escape in the raw path or any ".." is
            // rejected, e.g. "/a/../b" fails.
            return "updates.acme.example".equals(uri.getHost()) && uri.getQuery() == null && uri.getPath() != null && !uri.getRawPath().contains("%") && !uri.getPath().contains("..");
        } catch (Exception error) { return false; }
    }
}
