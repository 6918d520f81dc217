/*
 * Runs a short-video site inside WebViews, with the whole UI built in code: one long-lived browser
 * WebView for site pages and a throwaway player WebView for a single video, rendered from
 * PlayerPage.html. The string field screen records what fills the content area ("welcome", "web",
 * "player", "saved", "account" or "error"). WebView and JavaScript callbacks arrive
 * asynchronously, so most of them check screen before acting. Saved videos live in a newest-first
 * list that is mirrored to SharedPreferences as a JSON array of URLs. While the activity is
 * resumed, a repeating ticker polls the network type and the player's state. Video downloads pass
 * through a storage-permission check and then become WorkManager jobs.
 */
package ru.prideto.lenta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prideto.shared.AccessClient;
import ru.prideto.shared.MobileHub;

/**
 * The activity owns both WebViews and destroys them in onDestroy, so nothing else may keep a
 * reference to them past that point.
 */
public final class MainActivity extends Activity {
    /**
     * Fallback page. openPage replaces any URL that fails VideoLink.isTikTokUrl, or that is an
     * app-install URL, with this one, and it is also the default for the stored "last_page".
     */
    private static final String FEED = "https://www.tiktok.com/foryou?lang=ru-RU";
    private static final int BG = Color.rgb(8, 10, 16), SURFACE = Color.rgb(20, 23, 32),
            WHITE = Color.rgb(246, 247, 250), GREY = Color.rgb(153, 162, 182),
            PINK = Color.rgb(254, 44, 85), CYAN = Color.rgb(37, 244, 238);
    /**
     * All delayed work goes through this main-looper handler: the ticker, the loading timeout, the
     * media-result poll and the import hand-off. It therefore runs on the UI thread, and onDestroy
     * can cancel all of it with one removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Newest first, at most 200 entries, no two with the same id. This order is both the list
     * order in showSaved and the swipe order in advanceSaved.
     */
    private final ArrayList<VideoLink> saved = new ArrayList<>();
    /**
     * Filled in step with tabIcons inside buildChrome, so index i in both lists is the same nav
     * tab; selectTab depends on that pairing.
     */
    private final ArrayList<TextView> tabLabels = new ArrayList<>();
    private final ArrayList<IconView> tabIcons = new ArrayList<>();
    /**
     * Re-runs the access guard whenever AccessClient notifies its listeners. It is added in
     * onResume and removed in onPause, so it only fires while the activity is in the foreground.
     */
    private final AccessClient.Listener accessListener =
            () -> AccessClient.get(this).guard(this, UpdatesActivity.class);
    /**
     * The null and isDestroyed checks drop callbacks that come before the banner exists or after
     * the activity is gone.
     */
    private final AppUpdates.Listener updateListener = state -> {
        if (this.updateBanner == null || isDestroyed()) return;
        // The banner shows only for an offer above this build's VERSION_CODE. A READY stage invites
        // the user to install; any other stage invites them to open the updates screen.
        boolean visible = state.offer != null && state.offer.versionCode > BuildConfig.VERSION_CODE;
        this.updateBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) this.updateBanner.setText(state.stage == AppUpdates.Stage.READY
                ? "Обновление " + state.offer.versionName + " готово · установить"
                : "Доступна версия " + state.offer.versionName + " · открыть");
    };
    /**
     * currentPage is the last site URL that the browser was told to load or started loading.
     * Retry, back, reload and "open in browser" all use it.
     */
    private String currentPage = FEED, screen = "welcome";
    private SharedPreferences prefs;
    private LinearLayout root, header, nav, playerControls;
    private FrameLayout content, fullscreen;
    private ProgressBar progress;
    private TextView networkLabel;
    private TextView playerStatus;
    private TextView updateBanner;
    private IconView bookmarkIcon;
    private IconView playIcon;
    private IconView muteIcon;
    private WebView browser, player;
    private VideoLink currentVideo;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private LoadingView loading;
    /**
     * playing and muted mirror the player page's last polled state. resumed gates the ticker.
     * requestingClip blocks overlapping download requests. resolveImportedLink tells
     * onPageFinished to open the player once an imported link has redirected to a parseable video
     * URL.
     */
    private boolean playing, muted, resumed, requestingClip, resolveImportedLink;
    /**
     * Uptime when the current player was created. updatePlayerState gives up on loading 20 000 ms
     * after this.
     */
    private long playerStartedAt;
    /**
     * Y position of the last ACTION_DOWN on the player, compared against ACTION_UP to detect a
     * swipe.
     */
    private float touchY;
    /**
     * Holds a validated clip while the storage-permission dialog is open. enqueueClip consumes it
     * and a denial clears it.
     */
    private JSONObject pendingClip;
    private TikTokWebsite website;

    /**
     * Polls every 1200 ms while resumed: it refreshes the VPN label and, on the player screen,
     * reads window.pro1State.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            updateNetworkLabel();
            // Captures the player before the async call, so a result that arrives after the player
            // has been replaced or destroyed is ignored by the identity check below.
            WebView current = player;
            if (current != null && screen.equals("player")) current.evaluateJavascript(
                    "JSON.stringify(window.pro1State||{})", value -> {
                        if (player == current) updatePlayerState(value);
                    });
            // Reposts only after a run that passed the resumed check. onPause removes the pending
            // run, so the chain stops until onResume starts it again.
            handler.postDelayed(this, 1_200);
        }
    };

    /**
     * Order matters here. prefs must exist before loadSaved. buildChrome must create content
     * before anything is attached. website must exist before makeWebView, which installs it on the
     * view. browser must exist before openPage or a shared intent uses it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lenta", MODE_PRIVATE);
        loadSaved();
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // From API 30 the window draws behind the system bars, and the inset listener in
        // buildChrome pads root instead.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        buildChrome();
        website = new TikTokWebsite(this);
        browser = makeWebView(false);
        // One-time cache wipe. Once "web_presentation_version" reaches 1 it never runs again,
        // unless that stored value is removed.
        if (prefs.getInt("web_presentation_version", 0) < 1) {
            browser.clearCache(true);
            prefs.edit().putInt("web_presentation_version", 1).apply();
        }
        // Returning users go straight to the last saved site page. "started" is written only by
        // startApp, so until the user takes an action that calls it, every launch shows the
        // welcome panel.
        if (prefs.getBoolean("started", false)) openPage(prefs.getString(
                "last_page", FEED), 0);
        else showWelcome();
        // Runs after the initial screen is chosen, so a shared link replaces the feed or the
        // welcome panel.
        handleSharedIntent(getIntent());
        // From API 31 the splash screen fades out over 180 ms and is removed when the animation
        // ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getSplashScreen()
                .setOnExitAnimationListener(view -> view.animate().alpha(0f)
                        .setDuration(180).withEndAction(view::remove).start());
    }

    /**
     * Builds the fixed frame once, top to bottom: header, a 2 dp progress bar, the update banner,
     * the content area and the bottom nav. Every later screen only swaps what is inside content.
     */
    private void buildChrome() {
        root = column();
        root.setBackgroundColor(BG);
        // Pads root by the system-bar insets and returns them unconsumed. The API 30 branch uses
        // the typed Insets API; older versions use the deprecated per-side getters.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bar = insets.getInsets(WindowInsets.Type.systemBars());
                root.setPadding(bar.left, bar.top, bar.right, bar.bottom);
            } else {
                root.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);

        header = row();
        header.setPadding(dp(14), dp(6), dp(8), dp(6));
        header.setGravity(Gravity.CENTER_VERTICAL);
        IconView brand = new IconView(this, "play", PINK);
        brand.setBackground(shape(SURFACE, 12));
        brand.setPadding(dp(9), dp(9), dp(9), dp(9));
        header.addView(brand, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout titles = column();
        titles.setPadding(dp(10), 0, 0, 0);
        TextView title = text("PRO1 Лента", 17, WHITE);
        title.setTypeface(null, Typeface.BOLD);
        titles.addView(title);
        networkLabel = text("Прямое соединение", 11, GREY);
        titles.addView(networkLabel);
        // A width of 0 with weight 1 lets the titles take whatever header width the icon buttons
        // leave.
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(iconButton("download", "Скачать видео без водяного знака",
                this::downloadCurrentVideo), square(48));
        header.addView(iconButton("settings", "Настройки", this::showSettings), square(48));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(CYAN));
        progress.setVisibility(View.INVISIBLE);
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        updateBanner = text("", 12, CYAN);
        updateBanner.setPadding(dp(16), dp(10), dp(16), dp(10));
        updateBanner.setBackgroundColor(SURFACE);
        updateBanner.setVisibility(View.GONE);
        updateBanner.setOnClickListener(v -> showUpdates());
        root.addView(updateBanner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        content = new FrameLayout(this);
        // Height 0 with weight 1 gives content all the height left between the banner and the nav.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        nav = row();
        nav.setPadding(dp(6), dp(7), dp(6), dp(7));
        // Index 2 is the unlabelled create button. It gets a larger 48x40 dp icon, its own content
        // description, and opens the link-import dialog.
        String[] labels = {"Главная", "Поиск", "", "Сохранённое", "Профиль"};
        String[] icons = {"home", "search", "create", "bookmark", "profile"};
        for (int index = 0; index < labels.length; index++) {
            // Copied to a final local so that each click lambda keeps its own tab index.
            int tab = index;
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            IconView icon = new IconView(this, icons[index], GREY);
            item.addView(icon, new LinearLayout.LayoutParams(
                    dp(index == 2 ? 48 : 25), dp(index == 2 ? 40 : 25)));
            TextView label = text(labels[index], 10, GREY);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            labelParams.topMargin = dp(4);
            item.addView(label, labelParams);
            item.setContentDescription(index == 2
                    ? "Открыть ролик по ссылке" : labels[index]);
            item.setOnClickListener(v -> {
                // Any tab tap counts as starting the app, so the next launch skips the welcome
                // panel.
                startApp();
                if (tab == 0) openPage(FEED, 0);
                else if (tab == 1) showSearch();
                else if (tab == 2) showImport();
                else if (tab == 3) showSaved();
                else showAccount();
            });
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(50), 1));
            tabLabels.add(label);
            tabIcons.add(icon);
        }
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        selectTab(0);
    }

    /**
     * Configures a WebView for either role. embeddedPlayer is true only for the player, which is
     * the only role that accepts third-party cookies and that hands site links over to the browser
     * through openPage.
     */
    private WebView makeWebView(boolean embeddedPlayer) {
        WebView view = new WebView(this);
        view.setBackgroundColor(Color.BLACK);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets media start without a tap, which both the player page and the feed rely on to
        // autoplay.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, embeddedPlayer);
        // Each new view gets the website setup, and refresh is called again on every page
        // lifecycle event below.
        website.install(view);
        view.setWebViewClient(new WebViewClient() {
            // WebView calls this off the main thread, so it only does the static URL check.
            // Returning null lets the request load normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                       WebResourceRequest request) {
                // Advertising requests get an empty response.
                if (TikTokWebPolicy.isAdvertisingUrl(request.getUrl().toString()))
                    return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                return null;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                                 WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning true cancels the navigation, so app-install links simply do nothing.
                if (TikTokWebPolicy.isAppInstallUrl(url)) return true;
                // Sub-frame navigations are always left to WebView.
                if (!request.isForMainFrame()) return false;
                // A site link tapped inside the player page closes the player and opens that page
                // in the main browser.
                if (embeddedPlayer && VideoLink.isTikTokUrl(url)) {
                    openPage(url, 0);
                    return true;
                }
                // TikTok and login pages stay here; other pages go to the external browser
                // only when the user tapped a link.
                if (VideoLink.isTikTokUrl(url) || isAuthProvider(url)) return false;
                // Other https pages open externally, but only after a user tap. Redirects without
                // a gesture, and non-https URLs, are blocked without opening anything, because
                // true is returned either way.
                if (request.hasGesture() && url.startsWith("https://")) openExternal(url);
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                website.refresh(view, url);
                // Only the browser's site URLs are recorded, and they are persisted as "last_page"
                // so the next launch resumes there.
                if (view == browser && VideoLink.isTikTokUrl(url)) {
                    currentPage = url;
                    prefs.edit().putString("last_page", url).apply();
                }
                // A view with no parent is not in content (for example, the browser while a panel
                // is shown), so it must not drive the shared progress bar or the overlay.
                if (view.getParent() == null) return;
                progress.setVisibility(View.VISIBLE);
                if (view == browser && screen.equals("web")) showLoading();
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                website.refresh(view, url);
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url,
                                                          boolean isReload) {
                website.refresh(view, url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                website.refresh(view, url);
                if (view.getParent() != null) {
                    progress.setVisibility(View.INVISIBLE);
                    // Comparing with getUrl() keeps a finished intermediate redirect from hiding
                    // the overlay while the final page is still loading.
                    if (view == browser && screen.equals("web") && url.equals(view.getUrl()))
                        hideLoading();
                }
                // Flushing cookies after each page keeps a fresh login even if the process is
                // killed before onPause.
                CookieManager.getInstance().flush();
                // The first finished page that VideoLink.parse recognizes opens the player, and
                // the flag is cleared so later pages do not. Posting moves the switch out of the
                // WebView callback. The re-check cancels it if the user has navigated away,
                // because onPageStarted would have changed currentPage.
                if (view == browser && resolveImportedLink && screen.equals("web")) {
                    VideoLink link = VideoLink.parse(url);
                    if (link != null) {
                        resolveImportedLink = false;
                        handler.post(() -> {
                            if (!isFinishing() && !isDestroyed() && screen.equals("web")
                                    && currentPage.equals(url)) showPlayer(link);
                        });
                    }
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                     WebResourceError error) {
                // Only main-frame failures of the visible browser replace the screen. Failing
                // sub-resources, and errors in the player, are ignored.
                if (request.isForMainFrame() && view == browser && screen.equals("web"))
                    showNetworkError();
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                         WebResourceResponse response) {
                // Same rule as above for HTTP responses with a status of 400 or more.
                if (request.isForMainFrame() && response.getStatusCode() >= 400
                        && view == browser && screen.equals("web")) showNetworkError();
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                if (view.getParent() != null) progress.setProgress(value);
            }

            // Only one fullscreen overlay can exist, so a second request is refused at once
            // through its own callback. The overlay is added with addContentView above root, and
            // the callback is kept for hideFullscreen.
            @Override public void onShowCustomView(View video, CustomViewCallback callback) {
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenCallback = callback;
                fullscreen = new FrameLayout(MainActivity.this);
                fullscreen.setBackgroundColor(Color.BLACK);
                fullscreen.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                addContentView(fullscreen, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }

            @Override public void onHideCustomView() {
                hideFullscreen();
            }
        });
        return view;
    }

    /**
     * Matches only https URLs whose host is exactly one of the four listed sign-in hosts. Their
     * subdomains and other schemes fall through to the external-browser rule in
     * shouldOverrideUrlLoading.
     */
    private boolean isAuthProvider(String rawUrl) {
        Uri url = Uri.parse(rawUrl);
        if (!"https".equalsIgnoreCase(url.getScheme())) return false;
        String host = url.getHost();
        return "accounts.google.com".equals(host) ||
                "appleid.apple.com".equals(host) ||
                "www.facebook.com".equals(host) ||
                "m.facebook.com".equals(host);
    }

    /**
     * Single entry point for showing a site page. It clears the import flag (openText sets it
     * again afterwards), replaces unusable URLs with FEED, tears down the player, attaches the
     * browser and loads the localized URL.
     */
    private void openPage(String url, int tab) {
        resolveImportedLink = false;
        if (!VideoLink.isTikTokUrl(url) || TikTokWebPolicy.isAppInstallUrl(url))
            url = FEED;
        // The player must be destroyed before attach clears content, so its pause command still
        // reaches a live view.
        leavePlayer();
        screen = "web";
        selectTab(tab);
        attach(browser);
        // Set before the load so that Retry on the error panel and the back key use this URL even
        // if the page never starts.
        currentPage = url;
        // Undoes the onPause done by the panel and player screens.
        browser.onResume();
        // The preference defaults to "ru" and is normalized before use. When acceptLanguage
        // returns an empty header, the page loads without an extra Accept-Language header.
        String language = VideoLanguage.normalize(prefs.getString("video_language", "ru"));
        String localizedUrl = VideoLanguage.apply(url, language);
        String header = VideoLanguage.acceptLanguage(language);
        if (header.isEmpty()) browser.loadUrl(localizedUrl);
        else browser.loadUrl(localizedUrl, Collections.singletonMap("Accept-Language", header));
    }

    /**
     * First-run panel. Only the "open feed" action marks the app as started; the VPN action leaves
     * the welcome screen in place for the next launch.
     */
    private void showWelcome() {
        screen = "welcome";
        LinearLayout page = panel();
        TextView build = text("ТЕСТОВАЯ ВЕРСИЯ · 0.2.2", 11, CYAN);
        build.setLetterSpacing(0.15f);
        page.addView(build);
        space(page, 22);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher_foreground);
        logo.setBackground(shape(SURFACE, 28));
        page.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(110)));
        space(page, 28);
        page.addView(text("Ваша лента.\nОтдельное приложение.", 30, WHITE));
        space(page, 16);
        page.addView(text("Смотрите TikTok, открывайте ролики по ссылке и сохраняйте "
                + "их в свою подборку.", 15, GREY));
        space(page, 24);
        LinearLayout status = column();
        status.setPadding(dp(16), dp(16), dp(16), dp(16));
        status.setBackground(shape(SURFACE, 16));
        status.addView(text("Для проверки актуальной ленты", 14, WHITE));
        space(status, 7);
        status.addView(text("Включите PRIDETO и выберите зарубежный сервер. Доступ к роликам "
                + "зависит от TikTok и вашего аккаунта.", 13, GREY));
        page.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        space(page, 24);
        page.addView(action("Открыть ленту", PINK, () -> {
            startApp();
            openPage(FEED, 0);
        }));
        space(page, 10);
        page.addView(action("Открыть PRIDETO", SURFACE, this::openVpn));
        showPanel(page);
    }

    /**
     * Stops browser media, shows the account panel, then asks the browser page for the signed-in
     * handle and updates the status text when one comes back.
     */
    private void showAccount() {
        leavePlayer();
        browser.onPause();
        pauseWebsite();
        screen = "account";
        selectTab(4);
        LinearLayout page = panel();
        page.addView(text("Вход и профиль", 28, WHITE));
        space(page, 14);
        TextView state = text("Подключите свой аккаунт TikTok", 15, GREY);
        page.addView(state);
        space(page, 24);
        page.addView(action("Войти в TikTok", PINK,
                () -> openPage("https://www.tiktok.com/login", 4)));
        space(page, 12);
        page.addView(action("Мой профиль", SURFACE, () -> {
            String handle = prefs.getString("account_handle", null);
            openPage(handle == null ? "https://www.tiktok.com/login"
                    : "https://www.tiktok.com/@" + handle, 4);
        }));
        space(page, 12);
        page.addView(action("Подписки", SURFACE,
                () -> openPage("https://www.tiktok.com/following", 0)));
        space(page, 12);
        page.addView(action("Выйти из аккаунта", SURFACE, this::confirmClearSession));
        showPanel(page);
        // evaluateJavascript returns its result JSON-encoded, and the script itself stringifies,
        // so the result is a JSON string literal that contains JSON. Wrapping it in "[...]" and
        // calling getString(0) undoes the outer encoding; JSONObject then parses the inner object.
        browser.evaluateJavascript("JSON.stringify(window.pro1AccountSnapshot&&"
                + "window.pro1AccountSnapshot())", json -> {
                    // The panel may have been replaced before the result arrives, so stale results
                    // are dropped.
                    if (!screen.equals("account") || isDestroyed()) return;
                    try {
                        String value = new JSONObject(new JSONArray("[" + json + "]")
                                .getString(0)).optString("handle");
                        // Only 2 to 32 letters, digits, dots or underscores are accepted. The
                        // handle is later placed directly after "@" in a profile URL. Any parse
                        // failure leaves the default text and the stored handle unchanged.
                        if (value.matches("[a-zA-Z0-9._]{2,32}")) {
                            prefs.edit().putString("account_handle", value).apply();
                            state.setText("Профиль @" + value);
                        }
                    } catch (Exception ignored) { }
                });
    }

    /**
     * Marks that the user has entered the app; onCreate reads this flag to skip the welcome panel.
     */
    private void startApp() {
        prefs.edit().putBoolean("started", true).apply();
    }

    /**
     * A blank query does nothing. Otherwise the query is percent-encoded, so "cats & dogs" becomes
     * "cats%20%26%20dogs" in the q parameter.
     */
    private void showSearch() {
        EditText input = input("Автор, тема или хештег");
        new AlertDialog.Builder(this).setTitle("Поиск в TikTok").setView(input)
                .setPositiveButton("Найти", (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    if (!value.isEmpty()) openPage("https://www.tiktok.com/search?q=" +
                            Uri.encode(value) + "&lang=ru-RU", 1);
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * The positive button's click listener is replaced once the dialog shows, so a failed parse
     * sets an error on the field and keeps the dialog open instead of closing it.
     */
    private void showImport() {
        EditText input = input("Вставьте ссылку на ролик");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Открыть TikTok-ссылку")
                .setMessage("Можно вставить ссылку или весь текст из меню «Поделиться».")
                .setView(input).setPositiveButton("Открыть", null)
                .setNegativeButton("Отмена", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (openText(input.getText().toString())) dialog.dismiss();
                    else input.setError("Нужна ссылка с сайта tiktok.com");
                }));
        dialog.show();
    }

    /**
     * Returns false when the text contains no usable URL. Text that already parses as a video link
     * opens the player directly. Anything else (for example a short share link) loads in the
     * browser, and onPageFinished opens the player once the link resolves.
     */
    private boolean openText(String text) {
        String page = VideoLink.urlFromText(text);
        if (page == null) return false;
        startApp();
        VideoLink direct = VideoLink.parse(text);
        if (direct != null) showPlayer(direct);
        else {
            openPage(page, 0);
            // Must be set after openPage, which always clears it.
            resolveImportedLink = true;
        }
        return true;
    }

    /**
     * Builds the player screen around a fresh WebView for one video; leavePlayer destroys the
     * previous one. Tab 3 is highlighted because the player belongs to the saved section, and back
     * returns there.
     */
    private void showPlayer(VideoLink video) {
        resolveImportedLink = false;
        leavePlayer();
        browser.onPause();
        pauseWebsite();
        currentVideo = video;
        playerStartedAt = SystemClock.uptimeMillis();
        screen = "player";
        selectTab(3);
        player = makeWebView(true);
        attach(player);
        showLoading();
        // The HTML comes from a string but gets an https base URL, so the page runs with an https
        // origin instead of a blank one.
        player.loadDataWithBaseURL(PlayerPage.BASE_URL,
                PlayerPage.html(video), "text/html", "UTF-8", null);
        // A vertical move of more than 100 dp between down and up switches videos: up goes to the
        // next saved video, down to the previous one. For example, at density 2 the threshold is
        // 200 px, so down at 800 and up at 500 is a 300 px upward swipe and advances by +1.
        // Shorter moves still reach the WebView.
        player.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchY = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                    Math.abs(event.getY() - touchY) > dp(100)) {
                advanceSaved(event.getY() < touchY ? 1 : -1);
                return true;
            }
            return false;
        });

        playerControls = column();
        playerControls.setPadding(dp(3), dp(10), dp(3), dp(10));
        addPlayerControl("profile", "Автор", () ->
                openPage("https://www.tiktok.com/" + video.author, 0));
        // Likes and comments are not handled in the app; both just open the video page on the
        // site.
        addPlayerControl("heart", "Лайк", () -> openPage(video.url, 0));
        addPlayerControl("comment", "Коммент.", () -> openPage(video.url, 0));
        // The field is reassigned for each player. The lambda reads it at click time, so it
        // updates the icon of the current rail.
        bookmarkIcon = addPlayerControl(hasSaved(video.id) ? "saved" : "bookmark",
                "Сохранить", () -> {
                    toggleSaved(video);
                    bookmarkIcon.setIcon(hasSaved(video.id) ? "saved" : "bookmark", WHITE);
                });
        addPlayerControl("share", "Поделиться", () -> share(video.url));
        // A 72 dp wide rail, pinned to the right edge and centred vertically over the player.
        FrameLayout.LayoutParams rail = new FrameLayout.LayoutParams(dp(72), WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        rail.rightMargin = dp(12);
        content.addView(playerControls, rail);

        LinearLayout bottom = column();
        bottom.setPadding(dp(18), dp(14), dp(18), dp(14));
        // Fades from transparent to nearly opaque black, so the white caption stays readable over
        // the video.
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, 0xEE000000}));
        bottom.addView(text(video.author, 18, WHITE));
        playerStatus = text("Ролик загружается…", 12, GREY);
        bottom.addView(playerStatus);
        LinearLayout mediaControls = row();
        // The toggle direction comes from the last polled state, so a tap within one ticker period
        // of a change can send the same command twice.
        playIcon = iconButton("play", "Пуск или пауза", () ->
                command(playing ? "pause" : "play"));
        muteIcon = iconButton("sound", "Включить или выключить звук", () ->
                command(muted ? "unMute" : "mute"));
        mediaControls.addView(playIcon, square(48));
        mediaControls.addView(muteIcon, square(48));
        TextView site = text("Открыть на TikTok ↗", 12, WHITE);
        site.setGravity(Gravity.CENTER_VERTICAL);
        site.setPadding(dp(10), 0, 0, 0);
        site.setOnClickListener(view -> openPage(video.url, 0));
        mediaControls.addView(site, new LinearLayout.LayoutParams(0, dp(48), 1));
        bottom.addView(mediaControls);
        // The swipe hint appears only when there is another saved video to swipe to.
        if (saved.size() > 1) bottom.addView(text("Листайте вверх и вниз между "
                + "сохранёнными роликами", 11, GREY));
        content.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Appends one icon-and-label item to playerControls, so it must be called only after that
     * column exists. It returns the icon so the caller can change it later.
     */
    private IconView addPlayerControl(String icon, String label, Runnable action) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setContentDescription(label);
        IconView iconView = new IconView(this, icon, WHITE);
        item.addView(iconView, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView text = text(label, 10, WHITE);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        item.setOnClickListener(view -> action.run());
        playerControls.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, dp(70)));
        return iconView;
    }

    /**
     * The command name is placed inside a single-quoted JavaScript string, and every caller passes
     * a fixed literal. Nothing happens if the page has not defined pro1Command.
     */
    private void command(String command) {
        if (player != null) player.evaluateJavascript("window.pro1Command&&window.pro1Command('"
                + command + "')", null);
    }

    /**
     * Decodes the stringified pro1State with the same double JSON decode as the account snapshot.
     * A state of 1 counts as playing. The loading overlay is hidden once the page is ready,
     * reports a non-zero error, or 20 000 ms have passed.
     */
    private void updatePlayerState(String raw) {
        if (player == null || !screen.equals("player") || raw == null ||
                raw.equals("null")) return;
        try {
            JSONObject state = new JSONObject(new JSONArray("[" + raw + "]").getString(0));
            playing = state.optInt("state", -1) == 1;
            muted = state.optBoolean("muted", false);
            playIcon.setIcon(playing ? "pause" : "play", WHITE);
            muteIcon.setIcon(muted ? "muted" : "sound", WHITE);
            int code = state.optInt("error", 0);
            if (state.optBoolean("ready") || code != 0 ||
                    SystemClock.uptimeMillis() - playerStartedAt > 20_000) hideLoading();
            // Status priority is error, then ready, then timeout, then loading. For example, ready
            // false and error 0 at 25 s after start hides the overlay and shows the timeout
            // message.
            playerStatus.setText(code != 0 ? "Не удалось воспроизвести. Попробуйте кнопку «На сайте»."
                : state.optBoolean("ready") ? (playing ? "Воспроизведение" : "Нажмите кнопку пуска")
                : SystemClock.uptimeMillis() - playerStartedAt > 20_000
                ? "Ролик не загрузился. Попробуйте кнопку «На сайте» или проверьте VPN."
                : "Ролик загружается…");
        } catch (JSONException ignored) { }
    }

    /**
     * Rebuilds the whole list on every call. A row's delete button removes the entry and calls
     * this method again to redraw.
     */
    private void showSaved() {
        leavePlayer();
        browser.onPause();
        pauseWebsite();
        screen = "saved";
        selectTab(3);
        LinearLayout page = panel();
        page.addView(text("Сохранённое", 28, WHITE));
        space(page, 10);
        page.addView(text(saved.isEmpty() ? "Ваша подборка начинается с одной ссылки." :
                "Ваша подборка · " + saved.size() + " роликов", 14, GREY));
        space(page, 24);
        page.addView(action("Добавить ролик по ссылке", PINK, this::showImport));
        space(page, 20);
        for (VideoLink item : saved) {
            LinearLayout row = row();
            row.setPadding(dp(15), dp(14), dp(10), dp(14));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(shape(SURFACE, 16));
            row.addView(new IconView(this, "play", CYAN), square(32));
            LinearLayout labels = column();
            labels.setPadding(dp(14), 0, 0, 0);
            labels.addView(text(item.author, 16, WHITE));
            labels.addView(text("Открыть ролик", 12, GREY));
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(iconButton("close", "Удалить из сохранённого", () -> {
                toggleSaved(item);
                showSaved();
            }), square(48));
            row.setOnClickListener(view -> showPlayer(item));
            page.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            space(page, 10);
        }
        if (saved.isEmpty()) {
            space(page, 12);
            page.addView(text("Откройте ролик кнопкой «+», затем нажмите «Сохранить». "
                    + "Подборка хранится на этом устройстве.", 14, GREY));
        }
        showPanel(page);
    }

    /**
     * Finds the current video's position and steps with wrap-around. Adding size keeps the sum
     * non-negative: with 3 items, index 0 and direction -1 give (0-1+3)%3 = 2, and index 2 and
     * direction +1 give 0. If the video is not saved, or only one is saved, nothing happens.
     */
    private void advanceSaved(int direction) {
        int index = -1;
        for (int offset = 0; offset < saved.size(); offset++)
            if (currentVideo != null && saved.get(offset).id.equals(currentVideo.id))
                index = offset;
        if (index < 0 || saved.size() <= 1) return;
        showPlayer(saved.get((index + direction + saved.size()) % saved.size()));
    }

    /**
     * Removes a matching id without a toast. Otherwise it inserts at the front and drops the
     * oldest entry past 200. It persists the list on both paths.
     */
    private void toggleSaved(VideoLink video) {
        for (int index = 0; index < saved.size(); index++) {
            if (saved.get(index).id.equals(video.id)) {
                saved.remove(index);
                persistSaved();
                return;
            }
        }
        saved.add(0, video);
        if (saved.size() > 200) saved.remove(saved.size() - 1);
        persistSaved();
        Toast.makeText(this, "Ролик сохранён в вашей подборке", Toast.LENGTH_SHORT).show();
    }

    private boolean hasSaved(String id) {
        for (VideoLink item : saved) if (item.id.equals(id)) return true;
        return false;
    }

    /**
     * Runs in onCreate before any UI exists. Only the first 200 stored entries are read, each
     * stored URL is parsed again, and unparseable entries or duplicate ids are skipped. Unreadable
     * JSON leaves the list empty.
     */
    private void loadSaved() {
        try {
            JSONArray array = new JSONArray(prefs.getString("saved", "[]"));
            for (int index = 0; index < Math.min(array.length(), 200); index++) {
                VideoLink item = VideoLink.parse(array.optString(index));
                if (item != null && !hasSaved(item.id)) saved.add(item);
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Stores only each URL. loadSaved rebuilds the entries through VideoLink.parse, so a URL that
     * no longer parses is lost on the next launch.
     */
    private void persistSaved() {
        JSONArray array = new JSONArray();
        for (VideoLink item : saved) array.put(item.url);
        prefs.edit().putString("saved", array.toString()).apply();
    }

    /**
     * Stops the failed load and browser media before showing the panel. Retry reloads currentPage,
     * which openPage set before the load started.
     */
    private void showNetworkError() {
        browser.stopLoading();
        pauseWebsite();
        browser.onPause();
        screen = "error";
        progress.setVisibility(View.INVISIBLE);
        LinearLayout page = panel();
        page.addView(text("Не удалось открыть TikTok", 28, WHITE));
        space(page, 14);
        page.addView(text("Проверьте подключение. Для проверки актуальной ленты включите "
                + "VPN с зарубежным сервером.", 15, GREY));
        space(page, 24);
        page.addView(action("Попробовать ещё раз", PINK, () -> openPage(currentPage, 0)));
        space(page, 10);
        page.addView(action("Открыть PRIDETO", SURFACE, this::openVpn));
        space(page, 10);
        page.addView(action("Открыть в браузере", SURFACE, () -> openExternal(currentPage)));
        showPanel(page);
    }

    /**
     * The which index is matched against positions in options, so reordering the array means
     * updating these branches. Index 4 ("about") has no branch of its own and is handled by the
     * final else.
     */
    private void showSettings() {
        String[] options = {"Обновить страницу", "Открыть PRIDETO",
                "Открыть текущую страницу в браузере", "Очистить вход в TikTok",
                "О приложении", "Telegram, Premium и обновления",
                "Язык видео: " + VideoLanguage.label(prefs.getString("video_language", "ru")),
                "Скачать текущий ролик без водяного знака",
                "Последняя загрузка видео",
                "Наш Telegram-канал"};
        new AlertDialog.Builder(this).setTitle("PRO1 Лента").setItems(options, (dialog, which) -> {
            if (which == 0) {
                // On the player screen, a reload recreates the player for the same video instead
                // of loading a site page.
                if (screen.equals("player") && currentVideo != null)
                    showPlayer(currentVideo);
                else openPage(currentPage, 0);
            } else if (which == 1) openVpn();
            else if (which == 2) openExternal(screen.equals("player") && currentVideo != null
                    ? currentVideo.url : currentPage);
            else if (which == 3) confirmClearSession();
            else if (which == 5) showUpdates();
            else if (which == 6) showVideoLanguage();
            else if (which == 7) downloadCurrentVideo();
            else if (which == 8) {
                // The id comes from enqueueClip. With none stored, the app reports that nothing
                // has been downloaded yet.
                String workId = prefs.getString("last_clip_work", null);
                if (workId != null) startActivity(new Intent(this, ClipDownloadActivity.class)
                        .putExtra("work_id", workId));
                else Toast.makeText(this, "Вы ещё не скачивали видео", Toast.LENGTH_SHORT).show();
            }
            else if (which == 9) AccessClient.get(this).openChannel(this);
            else new AlertDialog.Builder(this).setTitle("PRO1 Лента · 0.2.2")
                    .setMessage("Первый прототип для просмотра TikTok.\n\nСохранённые ролики — "
                    + "ваша локальная подборка. Лайки и комментарии TikTok доступны на сайте. "
                    + "Актуальность ленты определяется TikTok и вашим подключением.")
                    .setPositiveButton("Понятно", null).show();
        }).show();
    }

    /**
     * Works only on the web and player screens. requestingClip is set before the async work, and
     * every exit path clears it: the early returns, the cancelled branches and receiveClip. This
     * keeps a second tap from starting a parallel request.
     */
    private void downloadCurrentVideo() {
        if (requestingClip) return;
        if (!screen.equals("web") && !screen.equals("player")) {
            Toast.makeText(this, "Сначала откройте видео", Toast.LENGTH_SHORT).show();
            return;
        }
        requestingClip = true;
        // Records the screen at request time, so callbacks can drop the result if the user has
        // moved on.
        String page = screen;
        WebView source = screen.equals("player") ? player : browser;
        if (source == null) {
            requestingClip = false;
            return;
        }
        if (screen.equals("player")) {
            // Ask the player page for its media, then read the answer tagged with this token.
            String token = UUID.randomUUID().toString();
            source.evaluateJavascript("window.pro1RequestMedia&&window.pro1RequestMedia("
                    + JSONObject.quote(token) + ")", null);
            // Reads the answer after 700 ms. If the screen or the player changed in the meantime,
            // the request is abandoned and the flag cleared.
            handler.postDelayed(() -> {
                if (!isDestroyed() && screen.equals(page) && player == source)
                    source.evaluateJavascript("JSON.stringify(window.pro1MediaResult&&"
                            + "window.pro1MediaResult.token===" + JSONObject.quote(token)
                            + "?window.pro1MediaResult.media:null)", this::receiveClip);
                else requestingClip = false;
            }, 700);
        } else {
            // On the browser the snapshot answers in one call, with no token and no delay.
            source.evaluateJavascript("JSON.stringify(window.pro1MediaSnapshot&&"
                    + "window.pro1MediaSnapshot())", value -> {
                        if (isDestroyed() || !screen.equals(page) || browser != source) {
                            requestingClip = false;
                            return;
                        }
                        receiveClip(value);
                    });
        }
    }

    /**
     * Clears the in-flight flag first, so any outcome allows another try. It rejects null or
     * replies longer than 16 000 characters, decodes the double-encoded JSON, and requires
     * ClipSource.isAllowed to accept mediaUrl. Every failure ends in the same toast.
     */
    private void receiveClip(String value) {
        requestingClip = false;
        try {
            if (value == null || value.length() > 16_000) throw new JSONException("No video");
            JSONObject clip = new JSONObject(new JSONArray("[" + value + "]").getString(0));
            if (!ClipSource.isAllowed(clip.optString("mediaUrl")))
                throw new JSONException("No video");
            pendingClip = clip;
            // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE. The clip waits
            // in pendingClip until onRequestPermissionsResult decides its fate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        501);
            else enqueueClip();
        } catch (JSONException error) {
            Toast.makeText(this, "Исходный поток пока недоступен. Дождитесь загрузки ролика "
                    + "и попробуйте ещё раз.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queues a download job that waits for a connected network. The job receives the media URL and
     * the browser's user agent.
     */
    private void enqueueClip() {
        if (pendingClip == null) return;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ClipDownloadWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder()
                        .putString("media_url", pendingClip.optString("mediaUrl"))
                        .putString("user_agent",
                                browser.getSettings().getUserAgentString()).build())
                .build();
        // Cleared before enqueueing, so a repeated call does nothing until a new clip is
        // validated.
        pendingClip = null;
        WorkManager.getInstance(this).enqueue(request);
        // The work id is stored for the "last download" menu entry and passed to the progress
        // screen.
        prefs.edit().putString("last_clip_work", request.getId().toString()).apply();
        startActivity(new Intent(this, ClipDownloadActivity.class)
                .putExtra("work_id", request.getId().toString()));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                          int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // 501 is the request code used in receiveClip. A denial, or an empty result array, drops
        // the pending clip.
        if (requestCode != 501) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) enqueueClip();
        else {
            pendingClip = null;
            Toast.makeText(this, "Для сохранения в галерею нужен доступ к файлам",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any stored value other than "en" or "all" preselects the first option. After a choice, the
     * website setup is reinstalled on the browser and the feed reloads, so the new language
     * applies to both the URL and the header.
     */
    private void showVideoLanguage() {
        String[] labels = {"Русский", "Английский", "Все языки"};
        String[] values = {"ru", "en", "all"};
        String current = VideoLanguage.normalize(prefs.getString("video_language", "ru"));
        int selected = current.equals("en") ? 1 : current.equals("all") ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("Предпочтительный язык видео")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    prefs.edit().putString("video_language", values[which]).apply();
                    website.install(browser);
                    dialog.dismiss();
                    openPage(FEED, 0);
                    Toast.makeText(this, "Предпочтение сохранено. Отдельные ролики могут быть "
                            + "на другом языке.", Toast.LENGTH_LONG).show();
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Clears the stored handle immediately. Web storage, history and cache are cleared, and the
     * feed reloaded, only in the removeAllCookies callback, after cookie removal completes. The
     * saved list is never touched.
     */
    private void confirmClearSession() {
        new AlertDialog.Builder(this).setTitle("Выйти из TikTok?")
                .setMessage("Данные входа будут удалены из этого приложения. "
                        + "Сохранённая подборка останется.")
                .setPositiveButton("Выйти", (dialog, which) -> {
                    prefs.edit().remove("account_handle").apply();
                    leavePlayer();
                    browser.stopLoading();
                    CookieManager.getInstance().removeAllCookies(done -> {
                        CookieManager.getInstance().flush();
                        WebStorage.getInstance().deleteAllData();
                        browser.clearHistory();
                        browser.clearCache(true);
                        openPage(FEED, 0);
                    });
                }).setNegativeButton("Отмена", null).show();
    }

    private void openVpn() {
        // Launches the VPN app if its package resolves. Otherwise it opens the system VPN
        // settings; a toast appears only if neither can start.
        Intent intent = getPackageManager().getLaunchIntentForPackage("ru.prideto.android");
        try {
            startActivity(intent == null
                    ? new Intent(Settings.ACTION_VPN_SETTINGS) : intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Откройте ваше VPN-приложение", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called on every tick. Any network that reports the VPN transport switches the label to the
     * VPN text and cyan colour; otherwise it shows direct connection in grey.
     */
    private void updateNetworkLabel() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        boolean vpn = false;
        if (manager != null) for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)) vpn = true;
        }
        networkLabel.setText(vpn ? "● VPN включён" : "● Прямое соединение");
        networkLabel.setTextColor(vpn ? CYAN : GREY);
    }

    /**
     * Handles only ACTION_SEND with text/plain. Shared text containing no usable link shows a
     * toast.
     */
    private void handleSharedIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) ||
                !"text/plain".equals(intent.getType())) return;
        String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (shared != null && !openText(shared)) {
            Toast.makeText(this, "В сообщении нет TikTok-ссылки", Toast.LENGTH_LONG).show();
        }
        // Rewrites the action on this intent object, so any later check of the same intent no
        // longer sees a share to handle.
        intent.setAction(Intent.ACTION_MAIN);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent matches the share that was just handled.
        setIntent(intent);
        handleSharedIntent(intent);
    }

    private void share(String url) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url), "Поделиться роликом"));
    }

    /**
     * Only https URLs are opened; anything else, or null, is ignored. A missing browser produces a
     * toast instead of a crash.
     */
    private void openExternal(String url) {
        if (url == null || !url.startsWith("https://")) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Браузер не найден", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears __pro1MediaActive, stops preloading if the page defines pro1StopPreload, and pauses
     * every video and audio element. onResume does the reverse by setting the flag and dispatching
     * pro1-preload-refresh.
     */
    private void pauseWebsite() {
        browser.evaluateJavascript("window.__pro1MediaActive=false;"
                + "window.pro1StopPreload&&window.pro1StopPreload();"
                + "document.querySelectorAll('video,audio').forEach(function(v){v.pause()})", null);
    }

    /**
     * Sends pause, removes and destroys the player, and nulls the field so pending callbacks that
     * compare against player drop their results. It resets playing and muted either way, and does
     * nothing else when no player exists.
     */
    private void leavePlayer() {
        if (player != null) {
            command("pause");
            content.removeView(player);
            player.stopLoading();
            player.onPause();
            player.destroy();
            player = null;
        }
        playing = false;
        muted = false;
    }

    /**
     * Hides any loading overlay and clears content, which also drops player controls. The view is
     * detached from a previous parent first, because a view can belong to only one parent.
     */
    private void attach(View view) {
        hideLoading();
        content.removeAllViews();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        content.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Wraps a panel in a ScrollView that fills the viewport, and hides the progress bar, which no
     * longer belongs to a visible page.
     */
    private void showPanel(LinearLayout page) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        attach(scroll);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * The icon names must follow the order used in buildChrome. The active tab gets white text and
     * a cyan icon, the others grey.
     */
    private void selectTab(int active) {
        String[] icons = {"home", "search", "create", "bookmark", "profile"};
        for (int index = 0; index < tabLabels.size(); index++) {
            tabLabels.get(index).setTextColor(index == active ? WHITE : GREY);
            tabIcons.get(index).setIcon(icons[index], index == active ? CYAN : GREY);
        }
    }

    /**
     * Removes the overlay before notifying the WebView, and nulls both fields, so repeated calls
     * from back or onDestroy do nothing.
     */
    private void hideFullscreen() {
        if (fullscreen == null) return;
        ((ViewGroup) fullscreen.getParent()).removeView(fullscreen);
        fullscreen = null;
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
    }

    /**
     * Priority order: leave fullscreen, leave the player for the saved list, return from a panel
     * to currentPage, then browser history. Only after all of these does the default back action
     * apply.
     */
    @Override public void onBackPressed() {
        if (fullscreen != null) hideFullscreen();
        else if (screen.equals("player")) showSaved();
        else if (screen.equals("saved") || screen.equals("error") || screen.equals("account"))
            openPage(currentPage, 0);
        else if (screen.equals("web") && browser.canGoBack()) browser.goBack();
        else super.onBackPressed();
    }

    /**
     * Registers the listeners and runs the access guard before refresh. It resumes the browser
     * only on the web screen, where it also re-enables page media. removeCallbacks before post
     * keeps exactly one ticker chain running.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        MobileHub.get(this).resumed(this);
        AccessClient access = AccessClient.get(this);
        access.listeners.addIfAbsent(accessListener);
        access.guard(this, UpdatesActivity.class);
        access.refresh();
        if (browser != null) website.install(browser);
        if (browser != null && screen.equals("web")) {
            browser.onResume();
            browser.evaluateJavascript("window.__pro1MediaActive=true;window.dispatchEvent("
                    + "new Event('pro1-preload-refresh'))", null);
        }
        if (player != null) player.onResume();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        AppUpdates.get(this).listen(updateListener);
        AppUpdates.get(this).maybeCheck();
    }

    /**
     * Undoes onResume: listeners off, ticker stopped, page and player media paused. Cookies are
     * flushed so a login survives the process being stopped in the background.
     */
    @Override protected void onPause() {
        AccessClient.get(this).listeners.remove(accessListener);
        AppUpdates.get(this).remove(updateListener);
        resumed = false;
        handler.removeCallbacks(ticker);
        if (browser != null) {
            pauseWebsite();
            browser.onPause();
        }
        if (player != null) {
            command("pause");
            player.onPause();
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Cancels every posted runnable first, so no ticker run, timeout or hand-off touches views
        // that are being destroyed below.
        handler.removeCallbacksAndMessages(null);
        hideFullscreen();
        leavePlayer();
        if (browser != null) {
            // The browser is detached from its parent before destroy.
            ViewGroup parent = (ViewGroup) browser.getParent();
            if (parent != null) parent.removeView(browser);
            browser.destroy();
        }
        super.onDestroy();
    }

    /**
     * Text size is given in sp. Line spacing adds 3 dp to each line, and font padding is turned
     * off so the text sits tight inside its box.
     */
    private TextView text(String value, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1);
        view.setIncludeFontPadding(false);
        return view;
    }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }
    private LinearLayout panel() {
        LinearLayout layout = column();
        layout.setPadding(dp(24), dp(32), dp(24), dp(28));
        return layout;
    }
    private void space(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }
    private LinearLayout.LayoutParams square(int size) {
        return new LinearLayout.LayoutParams(dp(size), dp(size));
    }
    /**
     * Rounds to whole pixels. For example, at density 2.75, dp(14) is 38.5, which rounds to 39 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * The view is made focusable and marked important for accessibility, so it can be reached
     * without touch.
     */
    private IconView iconButton(String icon, String description, Runnable action) {
        IconView view = new IconView(this, icon, WHITE);
        view.setPadding(dp(13), dp(13), dp(13), dp(13));
        view.setContentDescription(description);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setFocusable(true);
        view.setOnClickListener(item -> action.run());
        return view;
    }
    private void showUpdates() {
        startActivity(new Intent(this, UpdatesActivity.class));
    }

    /**
     * Shows at most one overlay at a time, and each overlay removes itself after 20 000 ms. The
     * timer checks identity, so a timer from an overlay that was already hidden and replaced does
     * nothing. For example, shown at 0 s, hidden at 5 s and shown again at 10 s: the first timer
     * fires at 20 s, sees a different overlay and leaves it.
     */
    private void showLoading() {
        if (loading != null) return;
        loading = new LoadingView(this);
        content.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LoadingView current = loading;
        handler.postDelayed(() -> {
            if (loading == current) hideLoading();
        }, 20_000);
    }

    /**
     * Clears the field before removing the view, so the timeout check and a later showLoading both
     * see that no overlay is up.
     */
    private void hideLoading() {
        if (loading == null) return;
        LoadingView current = loading;
        loading = null;
        current.animate().cancel();
        content.removeView(current);
    }
    /**
     * A full-width, bold, rounded button at least 52 dp tall. Its colour argument sets only the
     * background.
     */
    private View action(String label, int color, Runnable action) {
        TextView button = text(label, 15, WHITE);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackground(shape(color, 14));
        button.setPadding(dp(14), dp(16), dp(14), dp(16));
        button.setMinHeight(dp(52));
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }
    /**
     * A single-line field used by the search and import dialogs; the hint describes what to type.
     */
    private EditText input(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextColor(WHITE);
        input.setHintTextColor(GREY);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setPadding(dp(24), dp(16), dp(24), dp(16));
        return input;
    }
}
