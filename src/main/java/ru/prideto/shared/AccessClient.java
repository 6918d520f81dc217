/*
 * Shared process-wide client for the service API: it keeps policy, account, theme and profile
 * state in the "pro1_access" preferences and runs all network work on one background thread.
 * refresh or refreshNow loads the public config, which may force an update through guard and, with
 * a stored token, fetches the account. The Telegram link flow is startLink followed by repeated
 * pollLink calls until an access token arrives. Results come back on the main thread through
 * Callback, and every state change reaches registered Listeners through notifyChanged.
 */
package ru.prideto.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessClient {
  public static final String CHANNEL = "https://t.me/examplechannel";
  public static final String ORIGIN = "https://service.example";

  public interface Callback { void done(JSONObject data, String error); }
  public interface Listener { void changed(); }

  /**
   * Created lazily by get and kept for the life of the process.
   */
  private static AccessClient instance;
  public final Context app;
  public final SharedPreferences prefs;
  public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Written from the worker thread and read from others, hence volatile.
   */
  public volatile String status = "Telegram-аккаунт ещё не привязан";
  /**
   * Set while a config refresh is queued or running, so overlapping refresh calls do nothing.
   */
  private volatile boolean refreshing;

  private AccessClient(Context context) {
    app = context;
    prefs = context.getSharedPreferences("pro1_access", Context.MODE_PRIVATE);
    if (!prefs.getString("access_token", "").isEmpty()) status = "Telegram-аккаунт привязан";
  }

  public static synchronized AccessClient get(Context context) {
    // The application context is stored so that a passed Activity is not held by the singleton.
    if (instance == null) instance = new AccessClient(context.getApplicationContext());
    return instance;
  }

  public String variant() { return app.getPackageName().equals("ru.prideto.lenta") ? "lite" : "native"; }
  public long installedCode() {
    try {
      PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    } catch (Exception error) { return Long.MAX_VALUE; }
  }
  public boolean testing() { return prefs.getBoolean("testing", true); }
  public boolean premium() {
    // Premium expires locally seven days after the last successful account fetch; for example, a
    // check eight days old yields false even when the flag is still set.
    return prefs.getBoolean("premium", false)
      && System.currentTimeMillis() - prefs.getLong("account_checked", 0) < 7L * 24 * 60 * 60 * 1000;
  }
  public boolean inlineUpdates() { return testing() || premium(); }
  public boolean required() { return prefs.getLong("required_code", 0) > installedCode(); }
  public int accent() {
    String value = theme();
    return "pink".equals(value) ? 0xffff2379 : "violet".equals(value) ? 0xffa878ff : 0xff21f2ec;
  }
  /**
   * Non-premium users always get "cyan", so accent() falls back to its default colour.
   */
  public String theme() { return premium() ? prefs.getString("theme", "cyan") : "cyan"; }
  public void theme(String value) {
    // Unknown names and non-premium calls are ignored, but listeners are still notified.
    if (premium() && ("cyan".equals(value) || "pink".equals(value) || "violet".equals(value))) {
      prefs.edit().putString("theme", value).apply();
    }
    notifyChanged();
  }
  public void openChannel(Context context) { open(context, CHANNEL); }
  public void openPremium(Context context) { open(context, ORIGIN + "/premium/"); }
  public static void open(Context context, String url) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
  public void guard(Activity activity, Class<?> target) {
    // Only redirects when an update is required, the activity is not already the target and is not
    // finishing; CLEAR_TOP with SINGLE_TOP reuses an existing target instance.
    if (!required() || target.isInstance(activity) || activity.isFinishing()) return;
    activity.startActivity(new Intent(activity, target)
      .putExtra("pro1_required_update", true)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
  }

  public void refresh() {
    // Skips the refresh if the last successful policy check was under two minutes ago (120000 ms).
    if (refreshing || System.currentTimeMillis() - prefs.getLong("policy_checked", 0) < 120000) return;
    refreshNow();
  }
  /**
   * Synchronized and re-checks the flag, because refresh reads it without a lock.
   */
  public synchronized void refreshNow() {
    if (refreshing) return;
    refreshing = true;
    worker.execute(() -> {
      try {
        JSONObject config = request("/api/public/config", null, "GET", false);
        // Rejects a config with another schema or channel; the throw happens before
        // editor.apply(), so nothing from it is saved.
        if (config.getInt("schemaVersion") != 1 || !CHANNEL.equals(config.getString("channelUrl"))) {
          throw new IOException();
        }
        JSONObject release = config.getJSONObject("releases").optJSONObject(variant());
        SharedPreferences.Editor editor = prefs.edit()
          .putBoolean("testing", config.getBoolean("testing"))
          .putBoolean("accounts_enabled", config.getBoolean("accountsEnabled"))
          .putLong("policy_checked", System.currentTimeMillis());
        if (release != null) {
          long requiredCode = release.getLong("requiredVersionCode");
          int minSdk = release.getInt("minSdk");
          // The required code must lie between 1 and Integer.MAX_VALUE and not exceed the
          // published versionCode, otherwise the whole config is discarded.
          if (requiredCode < 1 || requiredCode > Integer.MAX_VALUE || requiredCode > release.getLong("versionCode")) throw new IOException();
          // A device below the release's minSdk is never forced to update; when no release entry
          // exists, the previously stored required_code is kept.
          if (minSdk <= Build.VERSION.SDK_INT) editor.putLong("required_code", requiredCode);
        }
        editor.apply();
        MobileHub.get(app).configuration(config);
        // With a token, fetchAccount sets the status; without one, the status text depends on
        // whether accounts are enabled.
        if (!prefs.getString("access_token", "").isEmpty()) fetchAccount();
        else status = config.getBoolean("accountsEnabled")
          ? "Telegram-аккаунт ещё не привязан"
          : "Telegram-бот подключается. Обновления в тестовом режиме доступны всем.";
      } catch (Exception error) {
        status = "Не удалось обновить статус. Сохранённые настройки остаются доступны.";
      } finally { refreshing = false; notifyChanged(); }
    });
  }

  private void fetchAccount() throws Exception {
    try {
      JSONObject account = request("/api/account", null, "GET", true);
      prefs.edit()
        .putBoolean("premium", account.getBoolean("premium"))
        .putLong("account_checked", System.currentTimeMillis())
        .putLong("telegram_id", account.getJSONObject("user").getLong("id"))
        .putString("telegram_name", account.getJSONObject("user").optString("name", "Telegram"))
        .putInt("cloud_revision", account.getInt("profilesRevision"))
        .putString("cloud_profiles", account.getJSONObject("profiles").toString())
        .apply();
      status = account.getBoolean("premium") ? "Premium активен навсегда" : "Telegram-аккаунт привязан · базовый доступ";
    } catch (Unauthorized error) {
      // A 401 drops the token and premium, so the user must link again; other failures propagate
      // to the caller.
      prefs.edit().remove("access_token").putBoolean("premium", false).apply();
      status = "Привяжите Telegram заново";
    }
  }

  public void startLink(Callback callback) {
    async(() -> {
      // The device name is "MANUFACTURER MODEL" cut to at most 60 characters.
      JSONObject body = new JSONObject().put("purpose", "device").put("name",
        (Build.MANUFACTURER + " " + Build.MODEL).substring(0, Math.min(60, (Build.MANUFACTURER + " " + Build.MODEL).length())));
      JSONObject data = request("/api/auth/start", body, "POST", false);
      String url = data.getString("botUrl");
      // A bot link not matching this shape is rejected before the code and poll token are stored.
      if (!url.matches("https://t\\.me/[A-Za-z0-9_]{5,32}\\?start=bind_[A-Za-z0-9_-]{20,64}")) throw new IOException("Неверная ссылка Telegram");
      prefs.edit().putString("link_code", data.getString("code")).putString("link_proof", data.getString("pollToken")).apply();
      return data;
    }, callback);
  }

  public void pollLink(Callback callback) {
    async(() -> {
      JSONObject data = request("/api/auth/poll", new JSONObject()
        .put("code", prefs.getString("link_code", ""))
        .put("pollToken", prefs.getString("link_proof", "")), "POST", false);
      // While the server reports pending, the data is returned unchanged so the caller can poll
      // again.
      if (!data.getBoolean("pending")) {
        String token = data.getString("accessToken");
        // The token is stored only if it has 32–100 URL-safe characters; once stored, the link
        // code and proof are cleared, so linking() becomes false.
        if (!token.matches("[A-Za-z0-9_-]{32,100}")) throw new IOException();
        prefs.edit().putString("access_token", token).remove("link_code").remove("link_proof").apply();
        fetchAccount();
        MobileHub.get(app).accountChanged();
        notifyChanged();
      }
      return data;
    }, callback);
  }

  public boolean linking() { return !prefs.getString("link_code", "").isEmpty(); }
  public boolean linked() { return !prefs.getString("access_token", "").isEmpty(); }
  public void logout() {
    async(() -> {
      // The finally block signs out locally even when the server call fails; that error then
      // reaches the empty callback and is dropped.
      try { request("/api/account/logout", new JSONObject(), "POST", true); }
      finally {
        prefs.edit().remove("access_token").putBoolean("premium", false).remove("telegram_name").remove("telegram_id").apply();
        status = "Telegram-аккаунт отвязан от этого устройства";
        MobileHub.get(app).accountChanged();
        notifyChanged();
      }
      return new JSONObject();
    }, (data, error) -> {});
  }

  public JSONObject profiles() {
    // With nothing stored, an empty schema-1 container is returned; unparseable data yields an
    // empty object, on which getJSONArray in the callers throws.
    try { return new JSONObject(prefs.getString("profiles", "{\"schemaVersion\":1,\"profiles\":[],\"activeProfileId\":\"\"}")); }
    catch (Exception error) { return new JSONObject(); }
  }
  public void saveProfile(String name, String metadata) throws Exception {
    if (!premium()) throw new IOException("Профили доступны с Premium");
    JSONObject container = profiles();
    JSONArray array = container.getJSONArray("profiles");
    if (array.length() >= 5) throw new IOException("Можно сохранить до пяти профилей");
    String trimmed = name.trim();
    if (trimmed.isEmpty() || trimmed.length() > 32) throw new IOException("Имя профиля: от 1 до 32 символов");
    // The id is the current time in milliseconds written in base 36, and the new profile becomes
    // active.
    String id = "p_" + Long.toString(System.currentTimeMillis(), 36);
    array.put(new JSONObject().put("id", id).put("name", trimmed).put("language", metadata).put("theme", theme()));
    container.put("activeProfileId", id);
    prefs.edit().putString("profiles", container.toString()).apply();
    notifyChanged();
  }
  public void deleteProfile(int index) throws Exception {
    JSONObject container = profiles();
    JSONArray source = container.getJSONArray("profiles");
    JSONArray target = new JSONArray();
    // An out-of-range index copies every profile, but the active profile is still cleared.
    for (int i = 0; i < source.length(); i++) if (i != index) target.put(source.get(i));
    container.put("profiles", target).put("activeProfileId", "");
    prefs.edit().putString("profiles", container.toString()).apply();
    notifyChanged();
  }
  public void activeProfile(JSONObject profile) throws Exception {
    JSONObject container = profiles();
    container.put("activeProfileId", profile.getString("id"));
    prefs.edit().putString("profiles", container.toString()).apply();
    // The theme is applied only when premium is active; otherwise this only notifies listeners.
    theme(profile.getString("theme"));
  }
  public void saveCloud(Callback callback) {
    async(() -> {
      if (!premium()) throw new IOException("Синхронизация доступна с Premium");
      // Sends the last known revision; the server's returned revision and profiles replace the
      // local cloud copy.
      JSONObject account = request("/api/account/profiles", new JSONObject().put("profiles", profiles()).put("revision", prefs.getInt("cloud_revision", 0)), "PUT", true);
      prefs.edit().putInt("cloud_revision", account.getInt("revision")).putString("cloud_profiles", account.getJSONObject("profiles").toString()).apply();
      return account;
    }, callback);
  }
  public void loadCloud(Callback callback) {
    async(() -> {
      if (!premium()) throw new IOException("Синхронизация доступна с Premium");
      fetchAccount();
      // fetchAccount may revoke premium or refresh cloud_profiles, so the premium check is
      // repeated after it.
      if (!premium()) throw new IOException("Premium не подтверждён");
      JSONObject cloud = new JSONObject(prefs.getString("cloud_profiles", "{}"));
      // The cloud copy must be schema 1 with at most five profiles before it overwrites local
      // profiles.
      if (cloud.getInt("schemaVersion") != 1 || cloud.getJSONArray("profiles").length() > 5) throw new IOException();
      prefs.edit().putString("profiles", cloud.toString()).apply();
      notifyChanged();
      return cloud;
    }, callback);
  }

  private interface Work { JSONObject run() throws Exception; }
  /**
   * Work runs in order on the single worker thread; the callback then runs on the main thread with
   * data and an empty error on success, or null data and the exception message (or a default text)
   * on failure.
   */
  private void async(Work work, Callback callback) {
    worker.execute(() -> {
      JSONObject result = null;
      String error = "";
      try { result = work.run(); }
      catch (Exception failure) { error = failure.getMessage() == null ? "Сервис временно недоступен" : failure.getMessage(); }
      JSONObject finalResult = result;
      String finalError = error;
      main.post(() -> callback.done(finalResult, finalError));
    });
  }
  /**
   * Posted to the main thread; the copy-on-write list lets listeners register or unregister during
   * delivery.
   */
  private void notifyChanged() { main.post(() -> { for (Listener listener : listeners) listener.changed(); }); }

  JSONObject request(String path, JSONObject body, String method, boolean authorized) throws Exception {
    // Only /api/ paths on ORIGIN are accepted, with no ".." and no query string.
    if (!path.startsWith("/api/") || path.contains("..") || path.contains("?")) throw new IOException();
    URL url = new URL(ORIGIN + path);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(10000);
    // With redirects off, a 3xx response is treated like any other non-200 status.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    if (authorized) {
      String token = prefs.getString("access_token", "");
      if (token.isEmpty()) throw new Unauthorized();
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    try {
      if (body != null) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] payload = body.toString().getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      }
      int status = connection.getResponseCode();
      // A 401 always becomes Unauthorized, even for calls made without a token.
      if (status == 401) throw new Unauthorized();
      InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
      if (input == null) throw new IOException("Сервис временно недоступен");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream source = input) {
        byte[] buffer = new byte[4096]; int count;
        while ((count = source.read(buffer)) != -1) {
          // Limits the body to 64 KiB: with 63000 bytes read, a 4096-byte chunk gives 67096 >
          // 65536 and throws.
          if (output.size() + count > 64 * 1024) throw new IOException();
          output.write(buffer, 0, count);
        }
      }
      JSONObject data = new JSONObject(output.toString("UTF-8"));
      // Error bodies are parsed as JSON and their "error" text becomes the exception message; a
      // non-JSON body throws a JSONException instead.
      if (status != 200) throw new IOException(data.optString("error", "Сервис временно недоступен"));
      return data;
    } finally { connection.disconnect(); }
  }

  /**
   * Extends IOException so fetchAccount can catch it separately, while other callers surface its
   * sign-in message.
   */
  private static final class Unauthorized extends IOException { Unauthorized() { super("Войдите через Telegram"); } }
}
