/*
 * Registers the device with a backend, pulls a short list of announcements, posts them as
 * notifications in three categories, and shows a timed in-app advertising card. On first
 * construction it creates a random device id and proof in private preferences, then creates
 * notification channels and a periodic job. Remote configuration stores the advertising offer and
 * the Firebase client for the installed variant, then starts Firebase and a sync. sync runs on a
 * single background thread and is guarded by the syncing flag, so only one register-and-sync pair
 * runs at a time; callers' completions then run on the main thread. Preferences hold the inbox,
 * the token, per-message notified and read flags and the category switches shared by all methods.
 */
package ru.prideto.shared;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileHub {
  /**
   * Lives for the whole process; get creates it lazily under the class lock.
   */
  private static MobileHub instance;
  public final Context app;
  public final SharedPreferences prefs;
  /**
   * One thread runs the sync bodies and the ack requests, so they never overlap each other.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Callbacks waiting for the running sync; guarded by the instance monitor and drained in the
   * sync's finally block.
   */
  private final ArrayList<Runnable> completions = new ArrayList<>();
  private long lastSync;
  private boolean syncing, again;
  /**
   * Volatile because the worker thread writes it while other threads may read it.
   */
  public volatile String status = "Объявления появятся после подключения к интернету";
  private MobileHub(Context context) {
    app = context;
    prefs = context.getSharedPreferences("pro1_messages", Context.MODE_PRIVATE);
    // Only the presence of device_id is checked, so the id and proof are created together exactly
    // once. commit writes them synchronously before any request can read them.
    if (!prefs.contains("device_id")) prefs.edit().putString("device_id", random(16)).putString("device_proof", random(32)).commit();
    channels(); schedule();
  }
  public static synchronized MobileHub get(Context context) {
    // The application context keeps the singleton from holding on to an Activity.
    if (instance == null) instance = new MobileHub(context.getApplicationContext());
    return instance;
  }
  /**
   * Yields 2*size lowercase hex characters, so 16 bytes give a 32-character id. Masking with 255
   * keeps negative bytes from printing sign-extended.
   */
  private static String random(int size) { byte[] bytes = new byte[size]; new SecureRandom().nextBytes(bytes); StringBuilder hex = new StringBuilder(); for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 255)); return hex.toString(); }
  public void configuration(JSONObject source) {
    JSONObject advertising = source.optJSONObject("advertising");
    JSONObject firebase = source.optJSONObject("firebaseClients");
    // Only the entry for the installed variant is kept. A missing entry is stored as "{}", which
    // makes bootstrap return early.
    JSONObject selected = firebase == null ? null : firebase.optJSONObject(AccessClient.get(app).variant());
    prefs.edit().putString("advertising", advertising == null ? "{}" : advertising.toString()).putString("firebase_client", selected == null ? "{}" : selected.toString()).apply();
    // The sync is not forced, so a repeat within two minutes of the last sync does no network
    // work.
    bootstrap(); sync(false, null);
  }
  private void bootstrap() {
    try {
      JSONObject client = new JSONObject(prefs.getString("firebase_client", "{}"));
      if (!client.has("appId")) return;
      // The runtime class is chosen per variant and called by reflection. Any failure, including a
      // missing class, lands in the catch and only records a fallback status.
      Class<?> runtime = Class.forName(AccessClient.get(app).variant().equals("lite") ? "ru.prideto.lenta.Pro1Firebase" : "ru.prideto.tiktok.NativeFirebase");
      runtime.getMethod("initialize", Context.class, JSONObject.class).invoke(null, app, client);
    } catch (Throwable ignored) { prefs.edit().putString("fcm_status", "Не удалось запустить Firebase; используется проверка объявлений").apply(); }
  }
  /**
   * Tokens that are not 30–4096 characters from the allowed set are ignored silently. An accepted
   * token forces a sync so the backend receives it immediately.
   */
  public void token(String value) { if (value == null || !value.matches("[A-Za-z0-9_:.-]{30,4096}")) return; prefs.edit().putString("fcm_token", value).putString("fcm_status", "Firebase зарегистрировал устройство").apply(); sync(true, null); }
  /**
   * Clears the cached inbox and cancels each posted message, taking its id from after the
   * 9-character "notified_" prefix. The flags remain, and the forced sync's cleanup pass removes
   * those for ids absent from the new list.
   */
  public void accountChanged() { prefs.edit().remove("inbox").apply(); for (String key : prefs.getAll().keySet()) if (key.startsWith("notified_")) try { ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("pro1_message", Integer.parseInt(key.substring(9))); } catch (Exception ignored) {} sync(true, null); }
  /**
   * Asks for a one-off MobileJob run as soon as any network is available. If scheduling throws, it
   * syncs directly instead.
   */
  public void wake() { try { ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(7352, new ComponentName(app, MobileJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setOverrideDeadline(0).build()); } catch (Exception error) { sync(true, null); } }
  /**
   * Every category defaults to on except promo, which needs an explicit opt-in.
   */
  public boolean enabled(String category) { return prefs.getBoolean("allow_" + category, !"promo".equals(category)); }
  /**
   * Turning a category off cancels its shown notifications found in the current inbox. The forced
   * sync then sends the new preferences.
   */
  public void enabled(String category, boolean value) { prefs.edit().putBoolean("allow_" + category, value).apply(); if (!value) cancelCategory(category); sync(true, null); }
  /**
   * From API 33 both the runtime permission and the app-level switch are required; older versions
   * check only the switch.
   */
  public boolean permission() { NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); return (Build.VERSION.SDK_INT < 33 || app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && manager.areNotificationsEnabled(); }
  private JSONObject credentials() throws Exception { return new JSONObject().put("deviceId", prefs.getString("device_id", "")).put("proof", prefs.getString("device_proof", "")); }
  /**
   * Every call is a POST and passes client.linked() through to AccessClient.request.
   */
  private JSONObject request(String path, JSONObject body) throws Exception { AccessClient client = AccessClient.get(app); return client.request(path, body, "POST", client.linked()); }
  /**
   * A call made while a sync runs only queues done, and a forced one has a sync run again after
   * it. A non-forced call within 120000 ms of the last start only posts done. Example: after a
   * forced sync at t, a call at t+90 s skips the network, while one at t+130 s runs.
   */
  public synchronized void sync(boolean force, Runnable done) {
    if (syncing) { if (done != null) completions.add(done); again |= force; return; }
    if (!force && System.currentTimeMillis() - lastSync < 120000) { if (done != null) main.post(done); return; }
    // lastSync is stamped at the start rather than on success, so a failing server is also retried
    // at most every two minutes.
    syncing = true; lastSync = System.currentTimeMillis(); if (done != null) completions.add(done);
    // The finally block always clears syncing and posts every queued completion once, whether the
    // sync succeeded or threw, then runs a forced sync asked for meanwhile.
    worker.execute(() -> { try {
      AccessClient client = AccessClient.get(app); JSONObject preferences = new JSONObject(); for (String category : new String[]{"service", "news", "promo"}) preferences.put(category, enabled(category));
      JSONObject registration = credentials().put("variant", client.variant()).put("versionCode", client.installedCode()).put("fcmToken", prefs.getString("fcm_token", "")).put("preferences", preferences).put("permission", permission());
      // Registration comes first so the server has the current token and preferences before it
      // answers the sync.
      request("/api/mobile/register", registration);
      JSONObject response = request("/api/mobile/sync", credentials());
      // An unknown schema or more than 40 messages throws, leaving the stored inbox untouched and
      // setting the error status.
      if (response.getInt("schemaVersion") != 1) throw new IllegalArgumentException();
      JSONArray messages = response.getJSONArray("messages"); if (messages.length() > 40) throw new IllegalArgumentException();
      Set<Integer> active = new HashSet<>(); JSONArray stored = new JSONArray();
      for (int index = 0; index < messages.length(); index++) {
        JSONObject item = messages.getJSONObject(index); int id = item.getInt("id"); String category = item.getString("category");
        // Skips items with a non-positive id, an unknown category, a url rejected by
        // MobileLinks.safe, a title over 80 or body over 500 characters, or expiry at or before
        // serverTime. A missing field throws instead and aborts the whole sync.
        if (id <= 0 || !Arrays.asList("service", "news", "promo").contains(category) || !MobileLinks.safe(item.getString("url")) || item.getString("title").length() > 80 || item.getString("body").length() > 500 || item.getLong("expires") <= response.getLong("serverTime")) continue;
        // Valid items are stored even when their category is off. A notification is posted at most
        // once per id and never after it was read.
        active.add(id); stored.put(item); if (enabled(category) && permission() && !prefs.getBoolean("notified_" + id, false) && !prefs.getBoolean("read_" + id, false)) notify(item, response.getLong("serverTime"));
      }
      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // Ids no longer active lose their notification and both flags. Keys whose suffix is not a
      // number are skipped.
      for (String key : prefs.getAll().keySet()) if (key.startsWith("notified_")) try { int id = Integer.parseInt(key.substring(9)); if (!active.contains(id)) { manager.cancel("pro1_message", id); prefs.edit().remove(key).remove("read_" + id).apply(); } } catch (Exception ignored) {}
      // inbox_checked pairs the local clock with serverTime so inbox can later estimate the
      // server's current time.
      prefs.edit().putString("inbox", stored.toString()).putLong("inbox_server_time", response.getLong("serverTime")).putLong("inbox_checked", System.currentTimeMillis()).apply(); status = "Объявления обновлены · " + stored.length();
    } catch (Exception error) { status = "Сервис объявлений временно недоступен. Повторим проверку позже."; } finally { synchronized (MobileHub.this) { syncing = false; for (Runnable item : completions) main.post(item); completions.clear(); if (again) { again = false; sync(true, null); } } } });
  }
  public JSONArray inbox() {
    try {
      JSONArray source = new JSONArray(prefs.getString("inbox", "[]")), visible = new JSONArray();
      // Estimated current server time in seconds: last known server time plus time elapsed locally since the check.
      long now = prefs.getLong("inbox_server_time", 0) + (System.currentTimeMillis() - prefs.getLong("inbox_checked", 0)) / 1000;
      // Example: serverTime 1000 and a check 60 s ago give now 1060, so an item expiring at 1050
      // is hidden while one at 1100 stays.
      for (int index = 0; index < source.length(); index++) { JSONObject item = source.getJSONObject(index); if (item.getLong("expires") > now) visible.put(item); }
      return visible;
    } catch (Exception error) { return new JSONArray(); }
  }
  /**
   * Marks the message read and cancels it before the ack is sent. The ack waits behind any running
   * sync on the worker, and its failure is ignored.
   */
  public void read(int id) { prefs.edit().putBoolean("read_" + id, true).apply(); ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("pro1_message", id); worker.execute(() -> { try { request("/api/mobile/ack", credentials().put("ids", new JSONArray().put(id))); } catch (Exception ignored) {} }); }
  /**
   * Channel ids are "pro1_" plus the category, matching the ids notify uses from API 26.
   */
  private void channels() { if (Build.VERSION.SDK_INT < 26) return; NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); for (String category : new String[]{"service", "news", "promo"}) manager.createNotificationChannel(new NotificationChannel("pro1_" + category, "service".equals(category) ? "PRO1 · сервисные сообщения" : "news".equals(category) ? "PRO1 · новости" : "PRO1 · предложения", NotificationManager.IMPORTANCE_DEFAULT)); }
  /**
   * The message id serves as both notification id and request code, so each PendingIntent stays
   * distinct. The timeout is (expires − this sync's serverTime) × 1000 ms, at least 1 s: expiry
   * 1600 and serverTime 1000 give 600000 ms. The notified flag is written only after posting
   * succeeds.
   */
  private void notify(JSONObject item, long serverTime) throws Exception { String category = item.getString("category"); int id = item.getInt("id"); Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(app, "pro1_" + category) : new Notification.Builder(app); Intent open = new Intent(app, MobileInboxActivity.class).putExtra("message_id", id); PendingIntent pending = PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); builder.setContentTitle(item.getString("title")).setContentText(item.getString("body")).setStyle(new Notification.BigTextStyle().bigText(item.getString("body"))).setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pending).setAutoCancel(true).setColor(0xff21f2ec); if (Build.VERSION.SDK_INT >= 26) builder.setTimeoutAfter(Math.max(1000, (item.getLong("expires") - serverTime) * 1000)); ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify("pro1_message", id, builder.build()); prefs.edit().putBoolean("notified_" + id, true).apply(); }
  /**
   * Works from inbox(), so notifications for already expired messages are not cancelled here.
   */
  private void cancelCategory(String category) { JSONArray items = inbox(); for (int index = 0; index < items.length(); index++) try { JSONObject item = items.getJSONObject(index); if (category.equals(item.getString("category"))) ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("pro1_message", item.getInt("id")); } catch (Exception ignored) {} }
  /**
   * The 15-minute persisted job is scheduled only when no pending job with its id exists. This
   * keeps a newly created hub from rescheduling it and resetting its period.
   */
  private void schedule() { try { JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE); JobInfo job = new JobInfo.Builder(7351, new ComponentName(app, MobileJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000).setPersisted(true).build(); boolean found = false; for (JobInfo item : scheduler.getAllPendingJobs()) if (item.getId() == 7351) found = true; if (!found) scheduler.schedule(job); } catch (Exception ignored) {} }
  /**
   * Every resume retries Firebase and runs a throttled sync. The card is considered only when
   * AccessClient.required() is false and the activity is one of the two named classes, after a
   * 2-second delay.
   */
  public void resumed(Activity activity) { bootstrap(); sync(false, null); if (AccessClient.get(app).required()) return; String name = activity.getClass().getName(); if (!name.equals("ru.prideto.lenta.MainActivity") && !name.equals("com.ss.android.ugc.aweme.main.MainActivity")) return; activity.getWindow().getDecorView().postDelayed(() -> promotion(activity), 2000); }
  private void promotion(Activity activity) {
    // Checked again after the delay, since the activity may have finished or lost focus in the
    // meantime.
    if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus() || AccessClient.get(app).required()) return;
    try {
      JSONObject offer = new JSONObject(prefs.getString("advertising", "{}"));
      if (!offer.optBoolean("enabled") || (AccessClient.get(app).premium() && !offer.optBoolean("showForPremium")) || !MobileLinks.safe(offer.optString("url"))) return;
      // The interval is clamped to 15–10080 minutes with a default of 120, so a configured 5
      // becomes 15 minutes, or 900000 ms.
      long minimum = Math.max(15, Math.min(10080, offer.optInt("intervalMinutes", 120))) * 60000L;
      if (System.currentTimeMillis() - prefs.getLong("last_promotion", 0) < minimum) return;
      // The tag check stops a second card from stacking. Only a FrameLayout root is used because
      // the card is placed with FrameLayout parameters.
      ViewGroup root = activity.findViewById(android.R.id.content); if (!(root instanceof FrameLayout) || root.findViewWithTag("pro1_promotion") != null) return;
      // One density unit in pixels, at least 1, used as the scale for every size below.
      int inset = Math.max(Math.round(activity.getResources().getDisplayMetrics().density), 1);
      LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setTag("pro1_promotion"); card.setPadding(inset * 16, inset * 8, inset * 16, inset * 8);
      GradientDrawable surface = new GradientDrawable(); surface.setColor(0xf211151c); surface.setCornerRadius(inset * 18); surface.setStroke(inset, 0xff21f2ec); card.setBackground(surface); card.setElevation(inset * 8);
      LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL); card.addView(head);
      TextView title = new TextView(activity); title.setText(offer.optString("title", "PRIDETO") + " · реклама"); title.setTextColor(0xffffffff); title.setTextSize(16); head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      Button close = new Button(activity); close.setText("×"); close.setContentDescription("Закрыть рекламу PRIDETO"); head.addView(close, new LinearLayout.LayoutParams(inset * 48, inset * 48)); close.setOnClickListener(view -> root.removeView(card));
      TextView text = new TextView(activity); text.setText(offer.optString("body")); text.setTextColor(0xffdbdae7); text.setTextSize(13); card.addView(text);
      Button open = new Button(activity); open.setText(offer.optString("button", "Открыть VPN-бота")); open.setBackgroundTintList(ColorStateList.valueOf(0xff21f2ec)); open.setTextColor(0xff08090d); card.addView(open);
      open.setOnClickListener(view -> { root.removeView(card); try { AccessClient.open(activity, offer.getString("url")); } catch (Exception ignored) {} });
      // The card spans the width, wraps its height and sits at the top. last_promotion is recorded
      // only after the card is actually added.
      FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP); placement.leftMargin = placement.rightMargin = inset * 20; placement.topMargin = inset * 116; root.addView(card, placement); prefs.edit().putLong("last_promotion", System.currentTimeMillis()).apply();
      // Removes the card after 30 s unless it has already been closed.
      main.postDelayed(() -> { if (card.getParent() == root) root.removeView(card); }, 30000);
      // Hides the card if the user becomes premium while it is shown, unless the offer allows
      // premium users.
      AccessClient.Listener listener = () -> { if (AccessClient.get(app).premium() && card.getParent() == root && !offer.optBoolean("showForPremium")) root.removeView(card); };
      // The listener is unregistered whenever the card detaches, so every removal path takes it
      // out of AccessClient's list.
      AccessClient.get(app).listeners.add(listener); card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View view) {} public void onViewDetachedFromWindow(View view) { AccessClient.get(app).listeners.remove(listener); } });
    } catch (Exception ignored) {}
  }
}
