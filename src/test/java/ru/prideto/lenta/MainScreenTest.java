/*
 * Drives MainActivity through Robolectric and checks its screens and rules from the outside. The
 * tests read the private browser and player WebViews by reflection and call the browser's
 * WebViewClient directly. They answer the page's evaluateJavascript questions by hand and press
 * dialog buttons. State is set up through the lenta preferences before the activity starts:
 * started, last_page, saved and last_clip_work. The results are read back from the loaded URLs,
 * the player's HTML data, the started intents, toasts and the preferences. Each test starts a
 * fresh activity after setUp has reset the servers through standIn.
 */
package ru.prideto.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends LentaTest {
    /**
     * A video post whose id, 1234567890123, must show up in the player data as
     * /player/v1/1234567890123.
     */
    private static final String POST = "https://www.tiktok.com/@lenta.user/video/1234567890123";
    /**
     * Accept-Language expected while the app language is Russian; the language test switches it to
     * the en-US form.
     */
    private static final String RU = "ru-RU,ru;q=0.9,*;q=0.5";
    private Application app;
    /**
     * The app's own preferences file; the tests write keys into it before start() so the activity
     * reads them on creation.
     */
    private SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        standIn();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("lenta", 0);
    }

    private MainActivity start() {
        // Runs the full create, start and resume cycle with no intent, so the screen depends only
        // on what the preferences hold.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity started() {
        // Marks the welcome as done before starting, so the feed opens at once and the welcome
        // buttons are absent.
        prefs.edit().putBoolean("started", true).apply();
        return start();
    }

    private static WebView view(MainActivity activity, String name) throws Exception {
        // Reads a private WebView field by name; the tests use browser and player, and player is
        // null while no clip is open.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    private static String loaded(MainActivity activity) throws Exception {
        // The last URL the browser was told to load, including the lang query that the app
        // appends.
        return shadowOf(view(activity, "browser")).getLastLoadedUrl();
    }

    private static String playing(MainActivity activity) throws Exception {
        WebView player = view(activity, "player");
        // The player is loaded with HTML data, not with a URL, so the clip address is looked for
        // inside that data; null when no player exists.
        return player == null ? null : shadowOf(player).getLastLoadDataWithBaseURL().data;
    }

    /** Answers the page's last evaluateJavascript call the way WebView does: JSON-encoded. */
    private static void answer(WebView view, String expected, Object value) {
        // The assert first proves that the page was asked the expected question, so an answer is
        // never fed to the wrong callback.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(expected));
        // JSONObject.quote wraps the text as a JSON string literal, so the app receives a quoted,
        // escaped string that holds the JSON text.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(String.valueOf(value)));
        // Flushes the main-thread work that the callback posted before the test checks the screen.
        ShadowLooper.idleMainLooper();
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A minimal request object for calling the WebViewClient directly; only the URL, the
        // main-frame flag and the gesture flag vary between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static EditText dialogInput() {
        // The latest dialog's custom view is taken to be its EditText; both the search dialog and
        // the link dialog are read this way.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void positive() {
        // Presses OK on the newest dialog and flushes the looper, so the handler's effects are
        // visible right away.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void settings(MainActivity activity, int item) {
        // Opens the settings list and picks an entry by its position, so reordering that list
        // changes what each number below reaches.
        click(activity, "Настройки");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test public void welcomeThenFeedThenLastPage() throws Exception {
        MainActivity activity = start();
        click(activity, "Открыть ленту");
        assertTrue(prefs.getBoolean("started", false));
        // The first feed load carries lang=ru-RU in the URL and the matching Accept-Language
        // header.
        assertEquals("https://www.tiktok.com/foryou?lang=ru-RU", loaded(activity));
        assertEquals(RU, shadowOf(view(activity, "browser")).getLastAdditionalHttpHeaders().get("Accept-Language"));
        prefs.edit().putString("last_page", POST).apply();
        // With started set, a new start skips the welcome and reopens last_page, with ?lang=ru-RU
        // appended.
        MainActivity again = start();
        assertNull(find(again, "Открыть ленту"));
        assertEquals(POST + "?lang=ru-RU", loaded(again));
    }

    @Test public void vpnOpensTheAppElseTheSettings() {
        MainActivity activity = start();
        click(activity, "Открыть PRIDETO");
        // With no launcher entry for the VPN package, the button opens the system VPN settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ResolveInfo vpn = new ResolveInfo();
        vpn.activityInfo = new ActivityInfo();
        vpn.activityInfo.packageName = "ru.prideto.android";
        vpn.activityInfo.name = "ru.prideto.android.Main";
        // Once the package manager resolves the package's launcher intent, the same button starts
        // that app's component instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ru.prideto.android"), vpn);
        click(activity, "Открыть PRIDETO");
        assertEquals(new ComponentName("ru.prideto.android", "ru.prideto.android.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test public void bottomNavigation() throws Exception {
        MainActivity activity = started();
        click(activity, "Поиск");
        // Search text is percent-encoded into q, with spaces as %20 and & as %26: cats & dogs
        // becomes cats%20%26%20dogs.
        dialogInput().setText("cats & dogs");
        positive();
        assertEquals("https://www.tiktok.com/search?q=cats%20%26%20dogs&lang=ru-RU", loaded(activity));
        click(activity, "Поиск");
        // A blank query is ignored, so the earlier search page stays loaded.
        dialogInput().setText("   ");
        positive();
        assertTrue(loaded(activity).contains("cats"));

        click(activity, "Сохранённое");
        assertNotNull(find(activity, "Ваша подборка начинается с одной ссылки."));
        click(activity, "Главная");
        assertEquals("https://www.tiktok.com/foryou?lang=ru-RU", loaded(activity));

        click(activity, "Профиль");
        // The profile button asks the page for an account snapshot; once the handle comes back,
        // the profile sheet names it and links to that user's page.
        answer(view(activity, "browser"), "pro1AccountSnapshot", "{\"handle\":\"lenta.user\"}");
        assertNotNull(find(activity, "Профиль @lenta.user"));
        click(activity, "Мой профиль");
        assertEquals("https://www.tiktok.com/@lenta.user?lang=ru-RU", loaded(activity));
        click(activity, "Профиль");
        // Confirming logout removes the stored account_handle.
        click(activity, "Выйти из аккаунта");
        positive();
        assertNull(prefs.getString("account_handle", null));
    }

    @Test public void openByLinkFromDialogAndShare() throws Exception {
        MainActivity activity = started();
        click(activity, "Открыть ролик по ссылке");
        // Text without an accepted link keeps the dialog open and puts an error on its input.
        dialogInput().setText("привет");
        positive();
        assertEquals("Нужна ссылка с сайта tiktok.com", dialogInput().getError().toString());
        // A link inside free text is pulled out, its query is dropped, and the player opens for
        // the post id.
        dialogInput().setText("Смотри " + POST + "?is_from_webapp=1 !");
        positive();
        assertTrue(playing(activity).contains("/player/v1/1234567890123"));

        click(activity, "Открыть ролик по ссылке");
        // A short vm link carries no id, so it goes to the browser, with the lang query added
        // after its slash, instead of to the player.
        dialogInput().setText("https://vm.tiktok.com/ZMabc123/");
        positive();
        assertNull(view(activity, "player"));
        WebView browser = view(activity, "browser");
        assertEquals("https://vm.tiktok.com/ZMabc123/?lang=ru-RU", loaded(activity));
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // Once the browser has started and finished a full post URL, the player opens for that
        // post's id.
        client.onPageStarted(browser, POST, null);
        client.onPageFinished(browser, POST);
        ShadowLooper.idleMainLooper();
        assertTrue(playing(activity).contains("/player/v1/1234567890123"));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.tiktok.com/@other/video/9876543210987");
        // A text share that holds a post link opens the player straight away on creation.
        MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertTrue(playing(shared).contains("/player/v1/9876543210987"));
        // Shared text with no link only shows a toast.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "без ссылки")).setup();
        assertEquals("В сообщении нет TikTok-ссылки", ShadowToast.getTextOfLatestToast());
    }

    private void openPlayer(MainActivity activity, String url) {
        click(activity, "Открыть ролик по ссылке");
        dialogInput().setText(url);
        positive();
    }

    @Test public void playerRailCommandsStateAndSwipe() throws Exception {
        MainActivity activity = started();
        // Two clips are saved, so the saved list holds the POST clip first and this one second;
        // the swipe at the end relies on that order.
        openPlayer(activity, "https://www.tiktok.com/@second/video/2222222222222");
        click(activity, "Сохранить");
        openPlayer(activity, POST);
        click(activity, "Сохранить");
        assertEquals("Ролик сохранён в вашей подборке", ShadowToast.getTextOfLatestToast());
        click(activity, "Поделиться");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share sends the post URL inside the chooser's EXTRA_INTENT, without the lang query.
        assertEquals(POST, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        WebView player = view(activity, "player");
        click(activity, "Пуск или пауза");
        // Before any state arrives from the player, the button sends play.
        assertEquals("window.pro1Command&&window.pro1Command('play')", shadowOf(player).getLastEvaluatedJavascript());
        // After 1.2 s of looper time the app has asked the player for pro1State; a reported state
        // 1 shows the playing label and makes the next press send pause.
        ShadowLooper.idleMainLooper(1_200, TimeUnit.MILLISECONDS);
        answer(player, "pro1State", "{\"ready\":true,\"state\":1,\"muted\":true,\"error\":0}");
        assertNotNull(find(activity, "Воспроизведение"));
        click(activity, "Пуск или пауза");
        assertTrue(shadowOf(player).getLastEvaluatedJavascript().endsWith("('pause')"));
        // muted:true in the state makes the sound button send unMute.
        click(activity, "Включить или выключить звук");
        assertTrue(shadowOf(player).getLastEvaluatedJavascript().endsWith("('unMute')"));

        long now = SystemClock.uptimeMillis();
        // An upward swipe from y 1500 to y 200 within 100 ms moves to the next saved clip, which
        // here is 2222222222222, saved before POST.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 1500, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(playing(activity).contains("/player/v1/2222222222222"));
    }

    @Test public void savedCollectionRules() throws Exception {
        // There are 208 entries in all: POST, the same id with a query, a text that is no link,
        // and 205 numbered links that push the list past 200.
        JSONArray stored = new JSONArray().put(POST).put(POST + "?x=1").put("not a link");
        for (int i = 0; i < 205; i++) stored.put("https://www.tiktok.com/@u/video/" + (1000000000000L + i));
        prefs.edit().putString("saved", stored.toString()).apply();
        MainActivity activity = started();
        click(activity, "Сохранённое");
        // Of the first 200 stored: one repeated id and one text that is no link are skipped.
        assertNotNull(find(activity, "Ваша подборка · 198 роликов"));
        find(activity, "Удалить из сохранённого").performClick();
        // Removing the first card leaves 197 shown.
        assertNotNull(find(activity, "Ваша подборка · 197 роликов"));
        // The stored list is rewritten from what is shown, so the 5 links past the first 200 and
        // the two skipped entries are gone from the preferences too.
        assertEquals(197, new JSONArray(prefs.getString("saved", "")).length());
        openPlayer(activity, "https://www.tiktok.com/@new/video/5555555555555");
        click(activity, "Сохранить");
        JSONArray saved = new JSONArray(prefs.getString("saved", ""));
        // A new save goes to the front of the list, at index 0.
        assertEquals("https://www.tiktok.com/@new/video/5555555555555", saved.getString(0));
        MainActivity again = started();
        click(again, "Сохранённое");
        // A fresh activity counts the 197 kept clips plus the new one, which gives 198.
        assertNotNull(find(again, "Ваша подборка · 198 роликов"));
    }

    @Test public void browserRules() throws Exception {
        MainActivity activity = started();
        WebView browser = view(activity, "browser");
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // Ad requests are answered with an empty 204 response instead of being fetched; a request
        // for a post returns null, so WebView loads it normally.
        assertEquals(204, client.shouldInterceptRequest(browser,
                request("https://pagead2.googlesyndication.com/ad.js", false, false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(browser, request(POST, false, false)));
        // A market: link is taken over by the app even when the user tapped it.
        assertTrue(client.shouldOverrideUrlLoading(browser, request("market://details?id=x", true, true)));
        // A Google sign-in page is left to load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(browser, request("https://accounts.google.com/o", true, false)));
        // A foreign site is blocked without a gesture and nothing starts; with a gesture the app
        // opens it in an outside activity carrying the URL.
        assertTrue(client.shouldOverrideUrlLoading(browser, request("https://example.org/", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(browser, request("https://example.org/", true, true)));
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());

        client.onPageStarted(browser, POST, null);
        // A page start puts a LoadingView in the window.
        assertNotNull(first(activity.getWindow().getDecorView(), LoadingView.class));
        // An error on a sub-resource is ignored; only a main-frame error shows the error screen,
        // whose retry reloads the same page with lang.
        client.onReceivedError(browser, request(POST + "/img.png", false, false), null);
        assertNull(find(activity, "Не удалось открыть TikTok"));
        client.onReceivedError(browser, request(POST, true, false), null);
        assertNotNull(find(activity, "Не удалось открыть TikTok"));
        click(activity, "Попробовать ещё раз");
        assertEquals(POST + "?lang=ru-RU", loaded(activity));
    }

    @Test public void settingsLanguageAndLastDownload() throws Exception {
        MainActivity activity = started();
        settings(activity, 6);
        // Settings entry 6 opens the language list; its entry 1 switches the app to en-US and
        // reloads the feed with the matching header.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://www.tiktok.com/foryou?lang=en-US", loaded(activity));
        assertEquals("en-US,en;q=0.9,*;q=0.5",
                shadowOf(view(activity, "browser")).getLastAdditionalHttpHeaders().get("Accept-Language"));
        settings(activity, 8);
        // Settings entry 8 only shows a toast while no last_clip_work is stored.
        assertEquals("Вы ещё не скачивали видео", ShadowToast.getTextOfLatestToast());
        String work = UUID.randomUUID().toString();
        // Any stored id is passed on to the download screen as work_id, even one that names no
        // real work.
        prefs.edit().putString("last_clip_work", work).apply();
        settings(activity, 8);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipDownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(work, download.getStringExtra("work_id"));
        settings(activity, 5);
        // Settings entry 5 opens UpdatesActivity.
        assertEquals(UpdatesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void vpnLabelFollowsTheTransport() {
        MainActivity activity = started();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(77);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Adds a network with the VPN transport; the label must reflect it within 1.2 s of looper
        // time.
        shadowOf(manager).addNetwork(network, manager.getActiveNetworkInfo());
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        ShadowLooper.idleMainLooper(1_200, TimeUnit.MILLISECONDS);
        assertNotNull(find(activity, "● VPN включён"));
    }

    private void downloaded(MainActivity activity) throws Exception {
        String work = prefs.getString("last_clip_work", null);
        // The id in last_clip_work must name enqueued work whose first tag is the worker's class
        // name.
        WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(work)).get();
        assertEquals(ClipDownloadWorker.class.getName(), info.getTags().iterator().next());
        // The next started activity must be the download screen, carrying the same id.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipDownloadActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(work, screen.getStringExtra("work_id"));
    }

    @Test public void downloadCurrentVideoFromBrowserAndPlayer() throws Exception {
        MainActivity activity = started();
        click(activity, "Скачать видео без водяного знака");
        // A direct CDN URL in the page's media snapshot starts a download.
        answer(view(activity, "browser"), "pro1MediaSnapshot", "{\"mediaUrl\":\"https://v16.tiktokcdn.com/video/clip_1.mp4\"}");
        downloaded(activity);

        click(activity, "Скачать видео без водяного знака");
        // A blob: URL cannot be fetched, so only a toast appears and no download starts.
        answer(view(activity, "browser"), "pro1MediaSnapshot", "{\"mediaUrl\":\"blob:https://www.tiktok.com/1\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Исходный поток пока недоступен"));

        openPlayer(activity, POST);
        WebView player = view(activity, "player");
        click(activity, "Скачать видео без водяного знака");
        // In the player, the app sends pro1RequestMedia with a token, and the regex pulls that
        // token out of the script.
        String token = shadowOf(player).getLastEvaluatedJavascript().replaceAll(".*pro1RequestMedia\\(\"([^\"]+)\"\\).*", "$1");
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // After 700 ms the app asks for pro1MediaResult with the same token, so each answer is
        // matched to its request.
        assertTrue(shadowOf(player).getLastEvaluatedJavascript().contains(token));
        answer(player, "pro1MediaResult", "{\"mediaUrl\":\"https://v16.tiktokcdn.com/video/clip_1.mp4\"}");
        downloaded(activity);
    }
}
