/*
 * Runs as a foreground WorkManager job that streams a video from an allowed URL straight into a
 * new MediaStore video entry. doWork checks the URL, promotes itself to foreground, opens a
 * request from byte 0 and reads the first 16 bytes to pick mp4 or webm before creating the gallery
 * row. The body goes through copy, which advances the shared received counter and publishes
 * progress. If the server stopped short of total, more Range requests resume at received into the
 * same output stream. On any failure the row is deleted in finally; on success the URI, MIME type,
 * name and byte count are returned as output data.
 */
package ru.prideto.lenta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Скачивает оригинальный mp4/webm с CDN TikTok потоком напрямую в общую галерею.
 */
public final class ClipDownloadWorker extends Worker {

    private static final String CHANNEL = "video-downloads";
    /**
     * Derived from the work id so each job gets its own notification. The mask keeps 14 bits,
     * giving ids from 20000 to 36383, and the same value is the PendingIntent request code.
     */
    private final int notificationId;

    /**
     * Kept as a field so finally in doWork can disconnect whichever request is open when an
     * exception escapes; it is set to null after each normal disconnect.
     */
    private HttpsURLConnection connection;
    /**
     * Bytes written so far across all requests: copy advances it, resume requests start at it, and
     * the notification percent is received * 100 / total.
     */
    private long received;
    /**
     * Full size of the resource, or -1 when unknown; with total <= 0 the notification shows an
     * indeterminate bar and the resume loop never runs.
     */
    private long total = -1;
    /**
     * Time of the last progress publish, which copy uses to limit updates to about one per 500 ms.
     */
    private long lastProgress;

    public ClipDownloadWorker(@NonNull Context context,
            @NonNull WorkerParameters parameters) {
        super(context, parameters);
        notificationId = 20000 + (getId().hashCode() & 0x3fff);
    }

    /**
     * Builds the ongoing notification from the current received and total, so calling it again
     * from copy refreshes the percent; for example 25 MB of 100 MB shows 25%. Tapping it opens
     * ClipDownloadActivity with the work id, and the action cancels this work through WorkManager.
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        Context context = getApplicationContext();
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Скачивание видео", NotificationManager.IMPORTANCE_LOW));
        }
        Intent openIntent = new Intent(context, ClipDownloadActivity.class)
                .putExtra("work_id", getId().toString());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code instead of keeping stale ones.
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, notificationId,
                openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_update_notification)
                .setContentTitle("Скачивание ролика")
                .setContentText(total > 0
                        ? received * 100 / total + "%" : "Загрузка исходного видео")
                .setOngoing(true)
                .setContentIntent(openPendingIntent)
                .setOnlyAlertOnce(true)
                .setProgress(100, total > 0 ? (int) (received * 100 / total) : 0, total <= 0)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "Отмена",
                        WorkManager.getInstance(context).createCancelPendingIntent(getId())).build());
        // From API 29 the foreground service type is declared as data sync; older versions take no
        // type.
        return Build.VERSION.SDK_INT >= 29
                ? new ForegroundInfo(notificationId, builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(notificationId, builder.build());
    }

    /**
     * Returns success only after the whole body is written and, on API 29+, the pending flag is
     * cleared. Every other path returns failure with a short error message and is never retried.
     */
    @NonNull
    @Override
    public Result doWork() {
        // output and completed are read in finally: a created row is deleted unless completed was
        // set just before returning success.
        Uri output = null;
        boolean completed = false;
        String extension = "mp4";
        String fileName = null;
        try {
            String mediaUrl = getInputData().getString("media_url");
            if (!ClipSource.isAllowed(mediaUrl)) {
                throw new IOException("Исходный поток видео недоступен");
            }
            // Blocks until foreground promotion finishes; if it fails, get throws and the job ends
            // as a failure before any network request.
            setForegroundAsync(getForegroundInfo()).get();
            // The request asks for bytes from 0, so the server may answer 206 with a Content-Range
            // or 200 with the whole body.
            connection = open(mediaUrl, 0);
            int code = connection.getResponseCode();
            long expectedLength;
            // For 206, expectedLength is the size of this part and total is the full size; for
            // example 'bytes 0-1048575/5000000' gives 1048576 and 5000000.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                long[] range = ClipSource.range(
                        connection.getHeaderField("Content-Range"), 0);
                expectedLength = range[0];
                total = range[1];
            } else if (code == HttpURLConnection.HTTP_OK) {
                // getContentLengthLong returns -1 when the length is unknown, which leaves total
                // at -1 and skips the size checks below.
                expectedLength = connection.getContentLengthLong();
                total = expectedLength;
            } else {
                throw new IOException("TikTok не отдал видео (HTTP " + code + ")");
            }
            if (total > ClipSource.MAX_BYTES) throw new IOException("Видео слишком большое");

            try (InputStream input = connection.getInputStream()) {
                // Loops because a read may return fewer bytes than asked. read can stay below 16
                // on a short stream, and extension rejects anything it does not recognise before
                // any gallery row exists.
                byte[] header = new byte[16];
                int read = 0;
                while (read < header.length) {
                    int count = input.read(header, read, header.length - read);
                    if (count < 0) break;
                    read += count;
                }
                extension = ClipSource.extension(header, read);
                // The time stamp plus the first 8 characters of the work id keep names distinct
                // between jobs.
                fileName = "PRO1_" + System.currentTimeMillis() + "_"
                        + getId().toString().substring(0, 8) + "." + extension;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Video.Media.MIME_TYPE,
                        "mp4".equals(extension) ? "video/mp4" : "video/webm");
                // From API 29 the row goes under Movies/PRO1 Lenta and stays pending until the
                // final update. Older versions need the directory to exist and an absolute DATA
                // path.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.Video.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_MOVIES + "/PRO1 Lenta");
                    values.put(MediaStore.Video.Media.IS_PENDING, 1);
                } else {
                    File directory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES), "PRO1 Lenta");
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("Не удалось создать папку для видео");
                    }
                    values.put(MediaStore.Video.Media.DATA,
                            new File(directory, fileName).getAbsolutePath());
                }
                ContentResolver resolver = getApplicationContext().getContentResolver();
                output = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (output == null) throw new IOException("Не удалось создать файл в галерее");
                try (OutputStream writer = getApplicationContext().getContentResolver()
                        .openOutputStream(output, "w")) {
                    if (writer == null) throw new IOException("Не удалось открыть файл для записи");
                    // The header bytes already taken from the stream are written first so the file
                    // starts at offset 0, and received is set to match before copy continues.
                    writer.write(header, 0, read);
                    received = read;
                    copy(input, writer);
                    // Checks only the first response's own length; a 206 that covers less than
                    // total is completed by the resume loop.
                    if (expectedLength >= 0 && received != expectedLength) {
                        throw new IOException("Видеопоток оборвался");
                    }
                    connection.disconnect();
                    connection = null;

                    // Докачиваем оставшиеся части через Range-запросы в тот же файл
                    int resumes = 0;
                    // Each pass asks for bytes from received onward. range checks that the server
                    // starts exactly there and reports the same total, and the part must deliver
                    // exactly its announced length. The limit of 256 stops a server from handing
                    // out tiny parts without end.
                    while (total > 0 && received < total) {
                        if (++resumes > 256) throw new IOException("Слишком много частей видеопотока");
                        connection = open(mediaUrl, received);
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            throw new IOException("Не удалось продолжить загрузку видео");
                        }
                        long[] range = ClipSource.range(
                                connection.getHeaderField("Content-Range"), received);
                        if (range[1] != total) throw new IOException("Размер видео изменился");
                        long intervalStart = received;
                        try (InputStream part = connection.getInputStream()) {
                            copy(part, writer);
                        }
                        if (received - intervalStart != range[0]) {
                            throw new IOException("Видеопоток оборвался");
                        }
                        connection.disconnect();
                        connection = null;
                    }
                    if (total > 0 && received != total) throw new IOException("Видеопоток оборвался");
                    // A stop that comes after the last read still fails the job, so the row is
                    // deleted.
                    if (isStopped()) throw new IOException("Загрузка отменена");
                }
                // Clearing IS_PENDING publishes the file to other apps; it runs after
                // try-with-resources has closed the output stream.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Video.Media.IS_PENDING, 0);
                    getApplicationContext().getContentResolver().update(output, done, null, null);
                }
                completed = true;
                return Result.success(new Data.Builder()
                        .putString("video_uri", output.toString())
                        .putString("mime_type",
                                "mp4".equals(extension) ? "video/mp4" : "video/webm")
                        .putString("file_name", fileName)
                        .putLong("bytes", received)
                        .build());
            }
        } catch (Exception error) {
            String message = error.getMessage();
            // Messages that are null, contain 'http' (which may hold a URL) or exceed 160
            // characters are replaced by a generic text. The check is case-sensitive, so the
            // status message with 'HTTP 403' is kept.
            if (message == null || message.contains("http") || message.length() > 160) {
                message = "Не удалось скачать исходное видео. Попробуйте ещё раз.";
            }
            return Result.failure(new Data.Builder().putString("error", message).build());
        } finally {
            if (connection != null) connection.disconnect();
            // Removes the partly written or pending row after any failure or cancellation.
            if (!completed && output != null) {
                getApplicationContext().getContentResolver().delete(output, null, null);
            }
        }
    }

    /**
     * Follows up to 5 redirects by hand so every hop is checked again by isAllowed and for
     * cancellation, and Range, cookies and headers are sent to each host. Returns the first
     * response that is not a redirect; the caller checks its code.
     */
    private HttpsURLConnection open(String start, long offset) throws IOException {
        String current = start;
        for (int redirects = 0; redirects < 5; redirects++) {
            if (!ClipSource.isAllowed(current) || isStopped()) {
                throw new IOException("Загрузка отменена или адрес видео недоступен");
            }
            HttpsURLConnection next = (HttpsURLConnection) new URL(current).openConnection();
            next.setInstanceFollowRedirects(false);
            next.setConnectTimeout(15000);
            next.setReadTimeout(15000);
            next.setRequestProperty("Range", "bytes=" + offset + "-");
            // Asking for identity encoding keeps the byte offsets and lengths used in the Range
            // checks equal to the bytes stored in the file.
            next.setRequestProperty("Accept-Encoding", "identity");
            next.setRequestProperty("Referer", "https://www.tiktok.com/");
            String agent = getInputData().getString("user_agent");
            // The user agent from input data is used only without CR or LF, so it cannot add
            // header lines.
            if (agent != null && !agent.contains("\r") && !agent.contains("\n")) {
                next.setRequestProperty("User-Agent", agent);
            }
            // Cookies are looked up for each hop's URL in the WebView cookie store.
            String cookies = CookieManager.getInstance().getCookie(current);
            if (cookies != null) next.setRequestProperty("Cookie", cookies);
            int code = next.getResponseCode();
            if (code != HttpURLConnection.HTTP_MOVED_PERM
                    && code != HttpURLConnection.HTTP_MOVED_TEMP
                    && code != HttpURLConnection.HTTP_SEE_OTHER
                    && code != 307 && code != 308) return next;
            String target = next.getHeaderField("Location");
            next.disconnect();
            if (target == null) throw new IOException("Адрес видео недоступен");
            // Location may be relative, so it is resolved against the current URL.
            current = new URL(new URL(current), target).toString();
        }
        throw new IOException("Слишком много перенаправлений видеопотока");
    }

    /**
     * Copies in 32 KiB chunks and checks for cancellation and the size limits before each write,
     * so no bytes beyond MAX_BYTES or beyond total reach the file. Because received is a field, a
     * resumed part keeps counting from where the last one stopped.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (isStopped()) throw new IOException("Загрузка отменена");
            if (received + count > ClipSource.MAX_BYTES
                    || total > 0 && received + count > total) {
                throw new IOException("Некорректный размер видео");
            }
            output.write(buffer, 0, count);
            received += count;
            // Progress and the notification refresh happen at most about every 500 ms; the
            // setForegroundAsync call here is not awaited.
            if (System.currentTimeMillis() - lastProgress > 500) {
                lastProgress = System.currentTimeMillis();
                setProgressAsync(new Data.Builder()
                        .putLong("received", received).putLong("total", total).build());
                setForegroundAsync(getForegroundInfo());
            }
        }
    }
}
