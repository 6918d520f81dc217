/*
 * Builds an update screen in code: a scrolling column with a back link, an update card, release
 * notes, two update switches, an optional notification-permission button and an account panel. The
 * card mirrors the shared AppUpdates state. The activity registers as a listener in onStart and
 * unregisters in onStop, and each changed callback rewrites the status, details, progress bar,
 * buttons and notes from that State alone. The main button either installs a READY download or
 * asks the updater to check or download. As a ProfileHost it reads and writes the video language
 * kept in the "lenta" preferences.
 */
package ru.prideto.lenta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import ru.prideto.shared.AccessPanel;

public final class UpdatesActivity extends Activity implements AppUpdates.Listener, AccessPanel.ProfileHost
{
    /**
     * Shared instance from AppUpdates.get. The click handlers, the switches and the listener
     * registration all go through it.
     */
    private AppUpdates updater;
    /**
     * These views are assigned in onCreate and rewritten by changed. Listening only starts in
     * onStart, after they exist.
     */
    private TextView status;
    private TextView details;
    private TextView notes;
    private ProgressBar progress;
    private TextView action;
    private TextView cancel;

    @Override public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        // Obtained first, because the switches below read autoCheck and autoDownload from it while
        // the screen is built.
        updater = AppUpdates.get(this);

        getWindow().setStatusBarColor(0xff000000);
        getWindow().setNavigationBarColor(0xff000000);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(8, 8, 10));
        // Stretches the column to at least the screen height when the content is shorter.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(32));
        root.setFitsSystemWindows(true);
        scroll.addView(root);
        setContentView(scroll);

        TextView back = text("‹  Назад", 16, 0xff25f4ee);
        back.setPadding(0, dp(12), 0, dp(18));
        back.setOnClickListener(view -> finish());
        root.addView(back);

        TextView title = text("Обновления", 30, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(
            text("PRO1 Лента · установленная версия 0.2.2", 13, 0xff9ca3af));
        // AccessClient.guard opens this screen with the extra when the installed build is no
        // longer allowed; the update card below stays for an update right here.
        if (getIntent().getBooleanExtra("pro1_required_update", false)) AccessPanel.gate(this, root);

        space(root, 30);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        card.setBackground(background(0xff17171c));
        status = text("Проверить новую версию", 22, 0xffffffff);
        card.addView(status);
        space(card, 10);
        details = text("Обновления загружаются с проверкой файла и подписи приложения.", 14, 0xff9ca3af);
        card.addView(details);
        space(card, 18);
        // The horizontal style is needed for setProgress percentages to show. The bar stays GONE
        // until a state reports active.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(0xff25f4ee));
        card.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(5)));
        progress.setVisibility(View.GONE);

        space(card, 18);
        action = button("Проверить обновления", 0xfffe2c55);
        card.addView(action);
        action.setOnClickListener(view -> {
            // Outside READY, it passes whether an offer is already known. This matches the label
            // changed sets: "Скачать обновление" when an offer exists, otherwise "Проверить
            // обновления".
            if (updater.state().stage == AppUpdates.Stage.READY) updater.install(this);
            else updater.request(updater.state().offer != null);
        });

        cancel = button("Отменить загрузку", 0xff292930);
        cancel.setVisibility(View.GONE);
        // Only visible while state.active() holds, as set in changed.
        cancel.setOnClickListener(view -> updater.cancel());
        space(card, 10);
        card.addView(cancel);
        root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        space(root, 24);
        notes = text("", 14, 0xffe5e7eb);
        root.addView(notes);

        space(root, 18);
        Switch automatic = new Switch(this);
        automatic.setText("Проверять автоматически");
        automatic.setTextColor(Color.WHITE);
        // Both switches start from the stored settings, and every toggle is written straight
        // through the updater setters.
        automatic.setChecked(updater.autoCheck());
        automatic.setPadding(0, dp(12), 0, dp(12));
        automatic.setOnCheckedChangeListener((button, checked) -> updater.setAutoCheck(checked));
        root.addView(automatic);
        root.addView(text(
            "Проверка при открытии приложения и примерно каждые 12 часов. Android может откладывать фоновые задачи.",
            12, 0xff9ca3af));

        space(root, 14);
        Switch network = new Switch(this);
        network.setText("Скачивать в сети без тарификации");
        network.setTextColor(Color.WHITE);
        network.setChecked(updater.autoDownload());
        network.setPadding(0, dp(12), 0, dp(12));
        network.setOnCheckedChangeListener((button, checked) -> updater.setAutoDownload(checked));
        root.addView(network);
        root.addView(text(
            "Уведомление появится до скачивания. Установку новой версии подтверждаете вы.",
            12, 0xff9ca3af));

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The button is
        // offered only there, and only when the permission is not yet granted at creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
        {
            space(root, 22);
            TextView allow = button("Разрешить уведомления об обновлениях", 0xff292930);
            allow.setOnClickListener(view -> requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 44));
            root.addView(allow);
        }

        space(root, 22);
        // Passing this as the ProfileHost makes language and apply below the panel's source and
        // sink for the profile language.
        AccessPanel.account(this, root, this);
    }

    /** The saved video language, which a new profile records. */
    @Override public String language()
    {
        // A missing value falls back to "ru", and normalize maps anything other than "en" or "all"
        // to "ru" as well.
        return VideoLanguage.normalize(getSharedPreferences("lenta", MODE_PRIVATE).getString("video_language", "ru"));
    }

    /** A chosen profile's language becomes the video language that MainActivity loads pages with. */
    @Override public void apply(JSONObject profile) throws Exception
    {
        // The value is stored as given and left to readers to normalize. getString throws if the
        // profile has no "language" key, and the exception propagates to the caller.
        getSharedPreferences("lenta", MODE_PRIVATE).edit().putString("video_language", profile.getString("language")).apply();
    }

    @Override protected void onStart()
    {
        super.onStart();
        // Pairing listen here with remove in onStop means callbacks only arrive while the screen
        // is visible.
        updater.listen(this);
    }

    @Override protected void onStop()
    {
        updater.remove(this);
        super.onStop();
    }

    @Override public void changed(AppUpdates.State state)
    {
        // Drops callbacks that arrive while the activity is being torn down.
        if (isFinishing() || isDestroyed()) return;
        // Empty when there is no offer, so the AVAILABLE and READY texts then show no version.
        String version = state.offer == null ? "" : state.offer.versionName;
        switch (state.stage)
        {
            case IDLE: status.setText("Проверить новую версию"); break;
            case CHECKING: status.setText("Проверяем обновления…"); break;
            case CURRENT: status.setText("Установлена последняя версия"); break;
            case AVAILABLE: status.setText("Доступна версия " + version); break;
            case CONNECTING: status.setText("Подключаемся к серверу…"); break;
            case DOWNLOADING: status.setText("Скачивание · " + state.percent() + "%"); break;
            case VERIFYING: status.setText("Проверяем APK…"); break;
            case READY: status.setText("Версия " + version + " готова"); break;
            case CANCELLED: status.setText("Загрузка отменена"); break;
            case FAILED: status.setText("Не удалось обновить приложение"); break;
        }

        // Priority order: error text, then the READY confirmation, then byte counts whenever total
        // is known, then the CURRENT line, then a generic note. For example, a download with
        // received 5242880 and total 10485760 shows "5.00 МБ / 10.00 МБ".
        details.setText(
            !state.error.isEmpty()
                ? state.error
                : state.stage == AppUpdates.Stage.READY
                    ? "Размер, SHA-256, пакет и подпись проверены. Можно установить обновление."
                    : state.total > 0
                        ? mb(state.received) + " / " + mb(state.total)
                        : state.stage == AppUpdates.Stage.CURRENT
                            ? "Версия 0.2.2"
                            : "Проверка по защищённому соединению. При необходимости будет использован резервный адрес.");
        progress.setVisibility(state.active() ? View.VISIBLE : View.GONE);
        // Only DOWNLOADING has a real percentage. CHECKING, CONNECTING and VERIFYING show the
        // animated bar instead of a stale value.
        progress.setIndeterminate(state.stage != AppUpdates.Stage.DOWNLOADING);
        progress.setProgress(state.percent());
        // While an operation runs, the main button is disabled and dimmed so install or request
        // cannot start a second time. The cancel button appears in its place.
        action.setEnabled(!state.active());
        action.setAlpha(state.active() ? 0.45f : 1f);
        action.setText(
            state.stage == AppUpdates.Stage.READY
                ? "Установить обновление"
                : state.offer != null ? "Скачать обновление" : "Проверить обновления");
        cancel.setVisibility(state.active() ? View.VISIBLE : View.GONE);
        // The "Что нового" block appears only when an offer carries non-empty notes. Otherwise the
        // text is cleared.
        notes.setText(
            state.offer == null || state.offer.notes.isEmpty()
                ? ""
                : "Что нового\n\n" + state.offer.notes);
    }

    /**
     * Uses binary megabytes, so 1572864 bytes gives "1.50 МБ". Locale.ROOT keeps the dot separator
     * whatever the device locale.
     */
    private static String mb(long bytes) { return String.format(Locale.ROOT, "%.2f МБ", bytes / 1048576.0); }
    /**
     * Converts dp to pixels, rounded. At density 2.75, dp(24) gives 66.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void space(LinearLayout parent, int height)
    {
        // A blank View one pixel wide acts as a vertical gap of the given dp height.
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Text size is in sp, the setTextSize default unit. Every label gets 4 dp of extra line
     * spacing.
     */
    private TextView text(String value, int size, int color)
    {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(4), 1f);
        return view;
    }

    private GradientDrawable background(int color)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(18));
        return drawable;
    }

    /**
     * Buttons are styled TextViews with at least 52 dp height. They are made focusable so keyboard
     * or d-pad navigation can reach them.
     */
    private TextView button(String value, int color)
    {
        TextView view = text(value, 15, 0xffffffff);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(16), dp(14), dp(16));
        view.setMinHeight(dp(52));
        view.setBackground(background(color));
        view.setFocusable(true);
        return view;
    }
}
