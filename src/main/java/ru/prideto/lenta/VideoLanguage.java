/*
 * Turns a stored video-language value into a display label, a locale tag, an Accept-Language
 * header, or a URL carrying a lang query parameter. Each method first passes the value through
 * normalize, so only "en", "all" and "ru" ever reach the switches. For "all" the tag and header
 * are empty, meaning no language constraint.
 */
package ru.prideto.lenta;

import java.net.URI;
import java.util.ArrayList;

public final class VideoLanguage
{
    private VideoLanguage() {}

    public static String normalize(String raw)
    {
        // Calling equals on the literals makes null acceptable; null becomes "ru" like any other
        // unknown value.
        return "en".equals(raw) || "all".equals(raw) ? raw : "ru";
    }

    public static String label(String raw)
    {
        switch (normalize(raw))
        {
            case "en": return "Английский";
            case "all": return "Все языки";
            default: return "Русский";
        }
    }

    public static String tag(String raw)
    {
        switch (normalize(raw))
        {
            case "en": return "en-US";
            case "all": return "";
            default: return "ru-RU";
        }
    }

    public static String acceptLanguage(String raw)
    {
        switch (normalize(raw))
        {
            case "en": return "en-US,en;q=0.9,*;q=0.5";
            case "all": return "";
            default: return "ru-RU,ru;q=0.9,*;q=0.5";
        }
    }

    public static String apply(String url, String raw)
    {
        // URLs that the VideoLink check rejects are returned unchanged.
        if (!VideoLink.isTikTokUrl(url)) return url;
        URI input = URI.create(url);
        ArrayList<String> items = new ArrayList<>();
        if (input.getRawQuery() != null)
        {
            // Removes every existing lang parameter case-insensitively, including a bare "lang",
            // and keeps the others raw and in order. With "en", "a=1&LANG=x&b=2" becomes
            // "a=1&b=2&lang=en-US".
            for (String item : input.getRawQuery().split("&"))
                if (!item.matches("(?i)^lang(?:=.*)?$")) items.add(item);
        }
        String tag = tag(raw);
        if (!tag.isEmpty()) items.add("lang=" + tag);
        StringBuilder query = new StringBuilder();
        for (String item : items)
        {
            if (query.length() > 0) query.append('&');
            query.append(item);
        }
        // If nothing is left, for example "all" with no other parameters, the "?" is dropped. Any
        // fragment is kept.
        return input.getScheme() + "://" + input.getRawAuthority() + input.getRawPath() +
               (items.isEmpty() ? "" : "?" + query) +
               (input.getRawFragment() == null ? "" : "#" + input.getRawFragment());
    }
}
