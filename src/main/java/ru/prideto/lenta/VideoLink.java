/*
 * Finds the first TikTok https link in free text and rebuilds it as a canonical post link with an
 * embedded-player address. urlFromText scans each URL-like run and filters it through isTikTokUrl.
 * parse then matches the path against POST, so only the author and numeric id from the input
 * survive into the stored url.
 */
package ru.prideto.lenta;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoLink {
  private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"\\u00a0]+", Pattern.CASE_INSENSITIVE);
  private static final Pattern POST = Pattern.compile("^/(@[^/]+)/(?:(?:video)|(?:photo))/([0-9]{10,25})/?$");

  public final String url;
  public final String id;
  public final String author;

  private VideoLink(String url, String author, String id) {
    this.url = url;
    this.author = author;
    this.id = id;
  }

  public static boolean isTikTokUrl(String value) {
    if (value == null || value.length() > 4096) return false;
    try {
      URI uri = URI.create(value);
      String host = uri.getHost();
      // Accepts tiktok.com and any subdomain, for example m.tiktok.com, but rejects user info and
      // any port other than the default or 443.
      return "https".equalsIgnoreCase(uri.getScheme())
        && host != null
        && (host.equalsIgnoreCase("tiktok.com") || host.toLowerCase(Locale.ROOT).endsWith(".tiktok.com"))
        && uri.getRawUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (IllegalArgumentException error) {
      return false;
    }
  }

  public static String urlFromText(String text) {
    if (text == null || text.length() > 32768) return null;
    Matcher matcher = URL.matcher(text.trim());
    while (matcher.find()) {
      String candidate = matcher.group().replaceAll("[),.;!\\]}]+$", "");
      if (candidate.regionMatches(true, 0, "http://", 0, 7)) {
        candidate = "https://" + candidate.substring(7);
      }
      if (isTikTokUrl(candidate)) return candidate;
    }
    return null;
  }

  public static VideoLink parse(String text) {
    String candidate = urlFromText(text);
    if (candidate == null) return null;
    URI uri = URI.create(candidate);
    Matcher matcher = POST.matcher(uri.getRawPath());
    if (!matcher.matches()) return null;
    String author = matcher.group(1);
    String id = matcher.group(2);
    // The kind is taken from the path so photo posts keep /photo/ in the rebuilt link; any other
    // match is treated as video.
    String kind = uri.getRawPath().contains("/photo/") ? "photo" : "video";
    return new VideoLink("https://www.tiktok.com/" + author + "/" + kind + "/" + id, author, id);
  }

  public String playerUrl() {
    return "https://www.tiktok.com/player/v1/" + id + "?controls=0&loop=1&autoplay=1";
  }
}
