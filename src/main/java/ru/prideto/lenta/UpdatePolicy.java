/*
 * Holds the update checks that need no Android Context. publisherUrl and validateAsset vet the
 * advertised download. copyVerified streams the file while enforcing its exact length and SHA-256.
 * validatePackage compares the downloaded APK's metadata with the offer, the installed version and
 * the installed signers. The caller supplies Progress and Checkpoint to report progress and to
 * cancel mid-stream. Every rejection is an exception; no method signals partial success.
 */
package ru.prideto.lenta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

/** Чистая часть проверки обновления без Android Context. */
public final class UpdatePolicy {
    /**
     * 256 MiB, or 268,435,456 bytes, is the hard ceiling for both the advertised size and the
     * bytes actually read.
     */
    public static final long MAX_BYTES = 256L * 1024L * 1024L;

    /**
     * bytes receives the running total. Checkpoint.check runs before every read, so throwing from
     * it aborts the copy.
     */
    public interface Progress { void bytes(long downloaded) throws IOException; }
    public interface Checkpoint { void check() throws IOException; }

    /**
     * Returns true only for https on the default port or 443, with no user info and no fragment,
     * on one of four fixed hosts compared case-insensitively, and with a path under the lenta
     * updates prefix. The raw path is checked, so percent-encoded text and "/../" or "/./"
     * segments are refused. A malformed URI makes URI.create throw IllegalArgumentException, which
     * yields false.
     */
    public static boolean publisherUrl(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost(), path = uri.getRawPath();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("edge.publisher.example".equalsIgnoreCase(host) || "origin.publisher.example".equalsIgnoreCase(host)
                    || "mirror.publisher.example".equalsIgnoreCase(host)
                    || "portal.publisher.example".equalsIgnoreCase(host))
                    && path != null && path.startsWith("/updates/android/lenta/")
                    && !path.contains("%") && !path.contains("/../") && !path.contains("/./");
        } catch (IllegalArgumentException ignored) { return false; }
    }

    public static void validateAsset(String url, String sha256, long size) {
        if (!publisherUrl(url)) throw new IllegalArgumentException("Неверный адрес обновления");
        // Accepts 64 hex digits in either case; 63 digits or a "0x" prefix fail.
        if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("Неверная контрольная сумма");
        if (size < 1 || size > MAX_BYTES) throw new IllegalArgumentException("Неверный размер обновления");
    }

    /** Возвращает управление только после полностью прочитанного файла и успешного SHA-256. */
    public static void copyVerified(InputStream input, OutputStream output, long size, String expected256,
            Progress progress, Checkpoint checkpoint) throws IOException {
        // Repeats the validateAsset rules because callers pass these values in directly.
        if (size < 1 || size > MAX_BYTES || expected256 == null || !expected256.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Некорректные данные обновления");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            // Reports zero before the first read, so the progress display resets even if the
            // stream is empty.
            progress.bytes(0);
            while (true) {
                checkpoint.check();
                int read = input.read(buffer);
                if (read == -1) break;
                // An empty read loops back, and the checkpoint still runs before the next read.
                if (read == 0) continue;
                total += read;
                // The check comes before write, so output never gets more than size bytes. With
                // size 100 and two 64-byte reads, the second read raises total to 128 and throws,
                // and only 64 bytes were written. On any exception, output may already hold a
                // partial file.
                if (total > size || total > MAX_BYTES) throw new IOException("Размер скачанного APK не совпадает");
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
                progress.bytes(total);
            }
            // A stream that ends early, for example at 90 of 100 bytes, fails here before any
            // hashing result is used.
            if (total != size) throw new IOException("APK скачан не полностью");
            StringBuilder hex = new StringBuilder(64);
            // Builds the digest as lowercase hex; the comparison below ignores case to match
            // uppercase expected values.
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (!hex.toString().equalsIgnoreCase(expected256))
                throw new IOException("Не совпадает SHA-256 файла");
        } catch (NoSuchAlgorithmException exception) { throw new IOException(exception); }
    }

    /**
     * Every argument must agree. The package names must be equal, and the APK version must equal
     * the published one and exceed the installed one: with 41 installed and 42 published, an APK
     * of 42 passes and an APK of 41 fails. The name and minSdk must match the offer, the device
     * must satisfy that minSdk, and the non-empty signer set must equal the installed set exactly.
     */
    public static void validatePackage(String packageName, long publishedVersion, String publishedName,
            int publishedMinSdk, long currentVersion, String apkPackage, long apkVersion, String apkName,
            int apkMinSdk, int deviceSdk, Set<String> apkSigners, Set<String> currentSigners)
            throws IOException {
        if (!packageName.equals(apkPackage)) throw new IOException("APK принадлежит другому приложению");
        if (apkVersion != publishedVersion || apkVersion <= currentVersion)
            throw new IOException("Версия APK не подходит для обновления");
        if (!publishedName.equals(apkName) || apkMinSdk != publishedMinSdk || apkMinSdk > deviceSdk)
            throw new IOException("APK не соответствует описанию обновления");
        if (apkSigners.isEmpty() || !apkSigners.equals(currentSigners))
            throw new IOException("Подпись APK отличается от установленного приложения");
    }
}
