/*
 * Builds an update prompt in code for an activity: a centred card with title, status line,
 * progress bar, main button, cancel link and channel link inside a scroll view. The constructor
 * chooses light or dark colours from the system night mode, and it prefers theme colours from a
 * host settings class when that class loads. It tints the window and system bars to match. Taps go
 * to the caller's Actions, and after construction the visible state changes only through update().
 */
package ru.prideto.shared;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class QuietUpdateScreen {
    /**
     * Callbacks from the caller: primary fires from the main button, cancel from the cancel link
     * and channel from the channel link.
     */
    public interface Actions { void primary(); void cancel(); void channel(); }

    private final Activity activity;
    /**
     * Public so the owning activity can pass it to setContentView, since the constructor does not
     * attach it.
     */
    public final ScrollView view;
    private final TextView status;
    private final ProgressBar progress;
    private final TextView primary;
    private final TextView cancel;
    private final TextView channel;

    public QuietUpdateScreen(Activity activity, String subtitle, Actions actions) {
        this.activity = activity;
        boolean dark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int background = color("background", dark ? 0xFF000000 : 0xFFF5F5F8);
        int surface = color("surface", dark ? 0xFF111115 : 0xFFFFFFFF);
        int primaryText = color("textPrimary", dark ? 0xFFF5F5F7 : 0xFF16161C);
        int secondary = color("textSecondary", dark ? 0xFFA8A8B3 : 0xFF575762);
        int accent = color("accent", dark ? 0xFFFF4F87 : 0xFFB8164D);
        // Uses the red channel of the ARGB background as a brightness test. For example,
        // 0xFFF5F5F8 has red 245 ≥ 128, giving light bars, while 0xFF000000 gives 0.
        boolean lightSystemBars = ((background >> 16) & 0xFF) >= 128;

        activity.getWindow().setBackgroundDrawable(new ColorDrawable(background));
        activity.getWindow().setStatusBarColor(background);
        activity.getWindow().setNavigationBarColor(background);
        view = new ScrollView(activity);
        view.setFillViewport(true);
        view.setBackgroundColor(background);
        view.setFitsSystemWindows(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(40), dp(24), dp(40));
        view.addView(root);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(28), dp(24), dp(24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(surface);
        cardBg.setCornerRadius(dp(18));
        card.setBackground(cardBg);
        // The card is the screen width less 24dp on each side, capped at 420dp. For example, at
        // 720 px width and density 2: 720 − 96 = 624 px, which is under the 840 px cap.
        int maxWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(48), dp(420));
        root.addView(card, new LinearLayout.LayoutParams(maxWidth, WRAP_CONTENT));

        label(card, subtitle, 13, secondary);
        TextView title = label(card, "Обновите приложение", 28, primaryText);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(0, dp(16), 0, dp(12));
        label(card, "Установите новую версию, чтобы продолжить просмотр.", 16, secondary);

        // Starts empty and is filled only by update().
        status = label(card, "", 13, secondary);
        status.setPadding(0, dp(22), 0, dp(10));
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(accent));
        progress.setMax(100);
        // The bar spans the card at 4dp high, hidden until update() reports an active state.
        card.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(4)));
        progress.setVisibility(View.GONE);

        primary = label(card, "Обновить", 16, 0xFFFFFFFF);
        primary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        primary.setGravity(Gravity.CENTER);
        primary.setMinimumHeight(dp(54));
        primary.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable primaryBg = new GradientDrawable();
        // Uses the host's badgeFill when available, and the fallback here does not follow night
        // mode.
        primaryBg.setColor(color("badgeFill", 0xFFB8164D));
        primaryBg.setCornerRadius(dp(12));
        primary.setBackground(primaryBg);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        primaryParams.topMargin = dp(18);
        primary.setLayoutParams(primaryParams);
        primary.setOnClickListener(v -> actions.primary());
        primary.setFocusable(true);

        cancel = label(card, "Отменить загрузку", 14, secondary);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, dp(16), 0, dp(10));
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(v -> actions.cancel());

        channel = label(card, "Канал обновлений ↗", 14, accent);
        channel.setGravity(Gravity.CENTER);
        channel.setPadding(0, dp(18), 0, dp(8));
        channel.setOnClickListener(v -> actions.channel());
        channel.setFocusable(true);

        // Dark status bar icons on a light background, light icons on a dark one.
        int systemBars = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the light-status-bar flag changes, and the other visibility flags read just above
        // are kept.
        activity.getWindow().getDecorView().setSystemUiVisibility(lightSystemBars
                ? systemBars | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : systemBars & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Sets every control on each call, so the caller passes the full state each time. When active,
     * the main button is disabled and dimmed and the bar is shown. cancellable shows the cancel
     * link and makes the bar determinate, so percent is shown only in that case.
     */
    public void update(String headline, String buttonText, boolean active, boolean cancellable, int percent) {
        status.setText(headline);
        primary.setText(buttonText);
        primary.setEnabled(!active);
        primary.setAlpha(active ? 0.5f : 1f);
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(!cancellable);
        progress.setProgress(percent);
        cancel.setVisibility(cancellable ? View.VISIBLE : View.GONE);
        // The channel link is hidden only when the button text is exactly "Перейти в канал", so
        // the channel is not offered twice. buttonText must not be null.
        channel.setVisibility(buttonText.equals("Перейти в канал") ? View.GONE : View.VISIBLE);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, 24dp at density 2.75 is 66 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Adds the view to parent before returning it, so labels appear in call order and later
     * setters still apply.
     */
    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // The int size is read as sp.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1f);
        parent.addView(view);
        return view;
    }

    // Uses the host app's settings theme colors when that class is present.
    private static int color(String method, int fallback) {
        // Any failure falls back to the given colour: a missing class, a missing method, a
        // non-Integer result, or a null that throws on unboxing.
        try {
            Class<?> ui = Class.forName("app.morphe.extension.tiktok.settings.preference.SettingsUi");
            return (Integer) ui.getMethod(method).invoke(null);
        } catch (Exception e) {
            return fallback;
        }
    }
}
