/*
 * Runs in-app updates as a single process-wide object. It fetches a size-capped JSON feed from a
 * list of hosts, parses it into an UpdateOffer and compares it with the installed build. Automatic
 * runs stop at notifying and may queue a download through UpdateWorker. Manual runs download the
 * APK into a part file, stream it through a size and SHA-256 check, compare package name, version
 * and signers with the installed app, and only then rename it into place. Each step goes through
 * publish, which replaces a volatile State and replays it to listeners on the main thread, while a
 * busy flag admits one run at a time.
 */
package ru.prideto.lenta;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import ru.prideto.shared.AccessClient;

/** Single process-wide updater: one download, no automatic install, memory-bounded feed handling. */
public final class AppUpdates {
    /**
     * Public feed addresses; fetchFeed tries PRIMARY first and MIRROR last.
     */
    public static final String PRIMARY = "https://edge.publisher.example/updates/android/lenta/update-v2.json";
    public static final String MIRROR = "https://mirror.publisher.example/updates/android/lenta/update.json";
    private static final String CHANNEL = "pro1-lenta-updates";
    /**
     * A fixed id, so each new notice replaces the previous one and run can cancel it once the app
     * is up to date.
     */
    private static final int NOTICE = 401;
    /**
     * Created lazily under the class lock in get and never reset, so all callers share one
     * executor, one set of flags and one listener list.
     */
    private static AppUpdates instance;

    /**
     * State.active counts CHECKING through VERIFYING as active; CURRENT, READY, CANCELLED and
     * FAILED are end results of a run.
     */
    public enum Stage { IDLE, CHECKING, CURRENT, AVAILABLE, CONNECTING, DOWNLOADING, VERIFYING, READY, CANCELLED, FAILED }
    public interface Listener { void changed(State state); }

    /**
     * An immutable snapshot handed to listeners; each change replaces the whole object instead of
     * mutating it.
     */
    public static final class State {
        public final Stage stage; public final long received, total; public final String error; public final UpdateOffer offer;
        State(Stage stage, long received, long total, String error, UpdateOffer offer) { this.stage = stage; this.received = received; this.total = total; this.error = error; this.offer = offer; }
        /**
         * An integer percentage capped at 100, or 0 while the total is unknown; for example, 512
         * of 2048 bytes gives 25.
         */
        public int percent() { return total > 0 ? (int) Math.min(100, received * 100 / total) : 0; }
        public boolean active() { return stage == Stage.CHECKING || stage == Stage.CONNECTING || stage == Stage.DOWNLOADING || stage == Stage.VERIFYING; }
    }

    private final Context app;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs checks, downloads and pre-install verification in submission order,
     * so they never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets publish iterate on the main thread while listen or remove change the list
     * from other threads.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * busy guards entry to run; cancelled is cleared at the start of each run and read by its
     * guard checkpoint.
     */
    private final AtomicBoolean busy = new AtomicBoolean(), cancelled = new AtomicBoolean();
    /**
     * Set by connect for every request, so cancel can disconnect it from another thread and
     * unblock a pending read.
     */
    private volatile HttpsURLConnection activeConnection;
    private volatile State state = new State(Stage.IDLE, 0, 0, "", null);

    /**
     * Restores an AVAILABLE state from the feed saved by an earlier run, so an offer survives a
     * process restart without network access.
     */
    private AppUpdates(Context context) {
        app = context;
        prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        File cached = new File(directory(), "available.json");
        if (cached.isFile() && cached.length() <= 65_536) {
            try (InputStream input = new FileInputStream(cached); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // Reads at most 64 KiB; a longer file throws, and the catch below then deletes the
                // cache.
                byte[] buffer = new byte[4_096]; for (int count; (count = input.read(buffer)) != -1; ) { if (output.size() + count > 65_536) throw new IOException(); output.write(buffer, 0, count); }
                UpdateOffer offer = UpdateOffer.parse(output.toString("UTF-8"), context.getPackageName());
                // Keeps the cached offer only while it is still newer than the installed build and
                // fits this device's SDK level; otherwise, as after the update was installed, the
                // file is removed.
                if (offer.versionCode > installedVersion() && offer.minSdk <= Build.VERSION.SDK_INT) state = new State(Stage.AVAILABLE, 0, offer.size, "", offer);
                else cached.delete();
            }
            catch (Exception ignored) { cached.delete(); }
        }
    }
    /**
     * Stores the application context, so the singleton never holds an Activity.
     */
    public static synchronized AppUpdates get(Context context) { if (instance == null) instance = new AppUpdates(context.getApplicationContext()); return instance; }
    public State state() { return state; }
    public boolean autoCheck() { return prefs.getBoolean("check", true); }
    public boolean autoDownload() { return prefs.getBoolean("download", true); }
    /**
     * Rescheduling right after the write lets UpdateWorker use the new setting at once.
     */
    public void setAutoCheck(boolean value) { prefs.edit().putBoolean("check", value).apply(); UpdateWorker.schedule(app); }
    /**
     * Turning auto-download off also cancels any queued download work by its unique name.
     */
    public void setAutoDownload(boolean value) { prefs.edit().putBoolean("download", value).apply(); if (!value) WorkManager.getInstance(app).cancelUniqueWork(UpdateWorker.DOWNLOAD); }
    /**
     * The new listener gets the current state immediately on the caller's thread, before any later
     * change is posted.
     */
    public void listen(Listener listener) { listeners.addIfAbsent(listener); listener.changed(state); }
    public void remove(Listener listener) { listeners.remove(listener); }
    /**
     * Creates the folder on demand; the cached feed, the part file and the APKs all live here.
     */
    public File directory() { File folder = new File(app.getFilesDir(), "app-updates"); folder.mkdirs(); return folder; }
    /**
     * The name carries version and hash, e.g. 42-<sha256>.apk, so run can parse the prefix before
     * the first dash back into a version during cleanup.
     */
    public File apkFile(UpdateOffer offer) { return new File(directory(), offer.versionCode + "-" + offer.sha256 + ".apk"); }

    /**
     * Limits automatic checks to one per 30 minutes (1,800,000 ms) since the last successful feed
     * fetch.
     */
    public void maybeCheck() { if (autoCheck() && System.currentTimeMillis() - prefs.getLong("last_check", 0) > 30 * 60 * 1000) request(false); }
    /**
     * The busy test only skips obvious overlap; run repeats it atomically, and its exception is
     * swallowed here. A non-manual run that finds an offer queues a background download when both
     * settings allow it.
     */
    public void request(boolean manual) { if (busy.get()) return; executor.execute(() -> { try { UpdateOffer offer = run(manual, false, () -> {}); if (offer != null) { notifyOffer(offer); if (!manual && autoCheck() && autoDownload()) UpdateWorker.enqueueDownload(app); } } catch (Exception ignored) { } }); }
    /**
     * Disconnecting the live connection makes a blocked read fail at once; the queued worker
     * download is cancelled as well.
     */
    public void cancel() { cancelled.set(true); HttpsURLConnection connection = activeConnection; if (connection != null) connection.disconnect(); WorkManager.getInstance(app).cancelUniqueWork(UpdateWorker.DOWNLOAD); }

    private void publish(Stage stage, long received, long total, String error, UpdateOffer offer) {
        // The field is written before posting, so state() on any thread sees the new value even
        // before listeners run.
        state = new State(stage, received, total, error, offer);
        State snapshot = state;
        main.post(() -> { for (Listener listener : listeners) listener.changed(snapshot); });
    }

    /** Checks the feed and, for manual requests, downloads and verifies the APK. Returns the newer offer, or null. */
    public UpdateOffer run(boolean manual, boolean background, UpdatePolicy.Checkpoint checkpoint) throws Exception {
        // Refuses manual requests when AccessClient reports that inline updates are not allowed,
        // and shows the refusal when the user asked; busy is not yet taken, so nothing needs undoing.
        if (manual && !AccessClient.get(app).inlineUpdates()) {
            IOException refusal = new IOException("Обновление опубликовано в Telegram-канале. Внутри приложения — с Premium.");
            if (!background) publish(Stage.FAILED, state.received, state.total, refusal.getMessage(), state.offer);
            throw refusal;
        }
        // This compareAndSet is the single entry gate; the outer finally clears busy on every exit
        // after this point.
        if (!busy.compareAndSet(false, true)) throw new IOException("Обновление уже проверяется или загружается");
        cancelled.set(false);
        // Wraps the caller's checkpoint and also aborts on cancel, on thread interruption, or in
        // background runs when auto-check is switched off mid-run.
        UpdatePolicy.Checkpoint guard = () -> { checkpoint.check(); if (cancelled.get() || Thread.currentThread().isInterrupted() || background && !autoCheck()) throw new IOException("Загрузка отменена"); };
        UpdateOffer offer = null;
        try {
            // Background runs return null without publishing any stage when the relevant setting
            // is off.
            if (background && (!autoCheck() || manual && !autoDownload())) return null;
            publish(Stage.CHECKING, 0, 0, "", null);
            String feed = fetchFeed(guard); offer = UpdateOffer.parse(feed, app.getPackageName());
            if (offer.minSdk > Build.VERSION.SDK_INT) throw new IOException("Обновление требует более новой версии Android");
            long current = installedVersion(); File[] files = directory().listFiles(); if (files == null) files = new File[0];
            // Deletes downloaded APKs whose version prefix is not above the installed one, e.g.
            // 41-….apk when 41 is installed; names without a numeric prefix are left alone.
            for (File old : files) { if (old.getName().endsWith(".apk")) try { if (Long.parseLong(old.getName().split("-")[0]) <= current) old.delete(); } catch (NumberFormatException ignored) { } }
            // Recorded only after a feed was fetched and parsed, so a failed check does not delay
            // the next maybeCheck.
            prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
            // When already up to date, the cached offer and any shown notice are cleared, so the
            // constructor cannot restore a stale offer.
            if (offer.versionCode <= current) {
                new File(directory(), "available.json").delete();
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE);
                publish(Stage.CURRENT, 0, 0, "", null); return null;
            }
            File cachedOffer = new File(directory(), "available.tmp");
            // Written to a temp file and synced before the rename, so a crash never leaves a
            // half-written available.json for the constructor to read.
            try (FileOutputStream output = new FileOutputStream(cachedOffer)) { output.write(feed.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
            if (!cachedOffer.renameTo(new File(directory(), "available.json"))) throw new IOException("Не удалось сохранить описание версии");
            File file = apkFile(offer);
            // A previously downloaded APK is reused only after it verifies again; a mismatch
            // deletes it and falls through to a fresh download.
            if (file.isFile()) {
                try { verify(offer, file, guard); publish(Stage.READY, offer.size, offer.size, "", offer); return offer; }
                catch (Exception invalid) { file.delete(); }
            }
            notifyOffer(offer);
            // Automatic runs stop here in AVAILABLE; only manual runs download inline.
            if (!manual) { publish(Stage.AVAILABLE, 0, offer.size, "", offer); return offer; }
            File part = new File(directory(), "download.part");
            // An effectively final copy of offer for use inside the progress lambda.
            UpdateOffer ready = offer;
            Exception lastError = null;
            try {
                // Try the offer URL first, then the same path on the alternate host.
                String mirror = offer.url.replace("https://origin.publisher.example/", "https://portal.publisher.example/");
                // When the host replacement changes nothing, the URL is tried once instead of
                // twice.
                String[] urls = offer.url.equals(mirror) ? new String[] { offer.url } : new String[] { offer.url, mirror };
                for (String candidate : urls) {
                    guard.check();
                    try {
                        publish(Stage.CONNECTING, 0, offer.size, "", offer);
                        HttpsURLConnection connection = connect(candidate, guard);
                        try {
                            // A declared length that differs from the offer aborts before any byte
                            // is written; an unknown length (-1) passes, and copyVerified enforces
                            // the size.
                            long size = connection.getContentLengthLong(); if (size >= 0 && size != offer.size) throw new IOException("Размер APK на сервере отличается");
                            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                                // A one-element array, so the lambda can update the time of the
                                // last progress publish.
                                long[] lastPublished = {0};
                                UpdatePolicy.copyVerified(input, output, ready.size, ready.sha256, received -> {
                                        long now = SystemClock.uptimeMillis();
                                        // Progress is posted at most every 150 ms, plus once at
                                        // the final byte, so listeners always see 100%.
                                        if (received == ready.size || now - lastPublished[0] >= 150) { publish(Stage.DOWNLOADING, received, ready.size, "", ready); lastPublished[0] = now; }
                                    }, guard);
                                // Synced before verification and rename, so the file on disk
                                // matches what was hashed.
                                output.getFD().sync();
                            }
                        } finally { connection.disconnect(); activeConnection = null; }
                        publish(Stage.VERIFYING, offer.size, offer.size, "", offer);
                        // The part file is checked again from disk, including signers, before it
                        // becomes the final APK.
                        verify(offer, part, guard);
                        if (!part.renameTo(file)) throw new IOException("Не удалось сохранить APK");
                        // A success after a failed first host clears that earlier error, so it is
                        // not rethrown.
                        lastError = null;
                        break;
                    } catch (Exception attemptError) {
                        lastError = attemptError;
                        // Each failed attempt discards its partial file, so the next host starts
                        // from zero.
                        part.delete();
                    }
                }
                // An error remains only when every host failed; the last host's error is reported.
                if (lastError != null) throw lastError;
                publish(Stage.READY, offer.size, offer.size, "", offer); notifyOffer(offer); return offer;
            } finally { part.delete(); }
        } catch (Exception exception) { publish(cancelled.get() || Thread.currentThread().isInterrupted() ? Stage.CANCELLED : Stage.FAILED, state.received, state.total, friendly(exception), offer); throw exception; }
        finally { activeConnection = null; busy.set(false); }
    }

    private String fetchFeed(UpdatePolicy.Checkpoint checkpoint) throws Exception {
        // Tried in order: the primary feed, the origin host, then the mirror; the first host that
        // returns a parseable feed wins.
        String[] candidates = { PRIMARY, "https://origin.publisher.example/updates/android/lenta/update.json", MIRROR };
        Exception last = null;
        for (String candidate : candidates) {
            checkpoint.check();
            try {
                // The timestamp makes each request URL unique, which together with the no-cache
                // headers keeps intermediate caches from answering.
                HttpsURLConnection connection = connect(candidate + "?t=" + System.currentTimeMillis(), checkpoint);
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4_096];
                    for (int count; (count = input.read(buffer)) != -1; ) { checkpoint.check(); if (output.size() + count > 65_536) throw new IOException("Описание обновления слишком большое"); output.write(buffer, 0, count); }
                    // Parsing here only validates: an unparseable feed throws and moves on to the
                    // next host, while the raw text is returned for caching.
                    String feed = output.toString("UTF-8"); UpdateOffer.parse(feed, app.getPackageName()); return feed;
                } finally { connection.disconnect(); activeConnection = null; }
            } catch (Exception error) { last = error; }
        }
        // last stays null only if no candidate was tried; otherwise the final host's error
        // propagates.
        throw last == null ? new IOException("Нет ответа сервера обновлений") : last;
    }

    /**
     * Follows redirects by hand, so every hop, the first included, must pass
     * UpdatePolicy.publisherUrl.
     */
    private HttpsURLConnection connect(String address, UpdatePolicy.Checkpoint checkpoint) throws IOException {
        // Allows at most five requests; a longer chain ends in the error below.
        for (int redirects = 0; redirects < 5; redirects++) {
            checkpoint.check();
            if (!UpdatePolicy.publisherUrl(address)) throw new IOException("Неверный адрес сервера обновлений");
            HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection(); activeConnection = connection;
            connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store"); connection.setRequestProperty("User-Agent", "PRO1Lenta/0.2.2");
            // Any non-3xx code ends the loop: 200 returns the open connection, which the caller
            // must disconnect, and other codes throw. For a 3xx code, Location is resolved against
            // the current address, so a path-only value keeps the current host.
            try { int code = connection.getResponseCode(); if (code < 300 || code >= 400) { if (code != 200) throw new IOException("Сервер обновлений: HTTP " + code); return connection; } String next = connection.getHeaderField("Location"); if (next == null) throw new IOException("Некорректное перенаправление"); address = new URL(new URL(address), next).toString(); connection.disconnect(); }
            catch (IOException error) { connection.disconnect(); activeConnection = null; throw error; }
        }
        throw new IOException("Слишком много перенаправлений");
    }

    /**
     * Discards every byte, so copyVerified can check a file's size and hash without writing a
     * second copy.
     */
    private static final class OutputSink extends OutputStream { @Override public void write(int one) {} @Override public void write(byte[] bytes, int off, int len) {} }

    /**
     * First checks length and SHA-256 against the offer, then passes the archive's package name,
     * version, minimum SDK and signer set, beside the installed app's, to
     * UpdatePolicy.validatePackage.
     */
    public void verify(UpdateOffer offer, File file, UpdatePolicy.Checkpoint checkpoint) throws Exception {
        try (InputStream input = new FileInputStream(file)) { UpdatePolicy.copyVerified(input, new OutputSink(), offer.size, offer.sha256, progress -> {}, checkpoint); }
        // API 28 and later use signing certificates; older releases fall back to the legacy
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = app.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), flags);
        // A null result means the archive could not be read as a package.
        if (candidate == null || candidate.applicationInfo == null) throw new IOException("Не удалось проверить APK");
        UpdatePolicy.validatePackage(app.getPackageName(), offer.versionCode, offer.versionName, offer.minSdk, version(installed), candidate.packageName, version(candidate), candidate.versionName, candidate.applicationInfo.minSdkVersion, Build.VERSION.SDK_INT, signers(installed), signers(candidate));
    }
    private static Set<String> signers(PackageInfo info) {
        // On API 28 and later only the current APK content signers count; a missing signingInfo
        // yields an empty set.
        Signature[] raw = Build.VERSION.SDK_INT >= 28 ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
        // Signers are compared as their character-string forms; duplicates collapse in the set.
        Set<String> result = new HashSet<>(); if (raw != null) for (Signature signature : raw) result.add(signature.toCharsString()); return result;
    }
    /**
     * The long version code on API 28 and later, the int field before that.
     */
    private static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    public long installedVersion() throws PackageManager.NameNotFoundException { return version(app.getPackageManager().getPackageInfo(app.getPackageName(), 0)); }

    public void install(Activity activity) {
        // Acts only when the current state is READY and holds an offer; any other call does
        // nothing.
        UpdateOffer offer = state.offer; if (offer == null || state.stage != Stage.READY) return;
        // Verification runs on the executor, off the main thread; the activity is touched only
        // after posting back, and not at all if it is finishing or destroyed.
        executor.execute(() -> { try { verify(offer, apkFile(offer), () -> {}); main.post(() -> { if (activity.isFinishing() || activity.isDestroyed()) return; try {
            // On API 26 and later without install permission, the user is sent to this app's
            // system setting and asked to tap install again; no installer is launched yet.
            if (Build.VERSION.SDK_INT >= 26 && !app.getPackageManager().canRequestPackageInstalls()) { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName()))); Toast.makeText(activity, "Разрешите установку и снова нажмите «Установить»", Toast.LENGTH_LONG).show(); return; }
            // The APK is shared through the FileProvider authority of package name plus ".updates"
            // with a read grant; the ClipData carries that grant to the installer.
            Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".updates", apkFile(offer)); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("APK", uri)); activity.startActivity(intent);
        } catch (Exception error) { publish(Stage.FAILED, 0, 0, "Не удалось открыть установщик Android", offer); } }); }
        catch (Exception error) { publish(Stage.FAILED, 0, 0, friendly(error), offer); } });
    }

    public void notifyOffer(UpdateOffer offer) {
        // On API 33 and later without notification permission, nothing is shown and no marker is
        // saved, so a later call can still notify.
        if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT));
        // The marker combines version and APK presence: version 42 gives 84 when only offered and
        // 85 once downloaded, so each version notifies at most once per phase.
        boolean hasApk = apkFile(offer).isFile(); long marker = offer.versionCode * 2L + (hasApk ? 1 : 0); if (prefs.getLong("notified", 0) == marker || !manager.areNotificationsEnabled()) return;
        // An immutable intent that opens UpdatesActivity; the notice dismisses itself when tapped.
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, UpdatesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTICE, (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(app, CHANNEL) : new Notification.Builder(app)).setSmallIcon(R.drawable.ic_update_notification).setContentTitle("PRO1 Лента " + offer.versionName).setContentText(hasApk ? "Обновление проверено. Нажмите, чтобы установить." : "Доступна новая версия приложения.").setContentIntent(open).setAutoCancel(true).build());
        // Saved only after notify, so a notice suppressed because notifications are disabled is
        // tried again on the next call.
        prefs.edit().putLong("notified", marker).apply();
    }

    /**
     * Maps common network failures to user-facing text; other exceptions show their own message,
     * which for errors thrown in this class is already user-facing.
     */
    private static String friendly(Exception error) {
        if (error instanceof UnknownHostException) return "Не удалось найти сервер. Проверьте интернет или VPN.";
        if (error instanceof SocketTimeoutException) return "Сервер не ответил вовремя. Попробуйте другую сеть или VPN.";
        if (error instanceof SSLException) return "Не удалось установить защищённое соединение.";
        // Falls back to a generic message when the exception carries none.
        return error.getMessage() == null ? "Не удалось получить обновление" : error.getMessage();
    }
}
