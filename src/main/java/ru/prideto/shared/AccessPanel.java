/*
 * Builds two screens by appending labels and accent-tinted buttons to a vertical LinearLayout that
 * the caller supplies, and hands every action to the AccessClient shared by the activity. gate
 * fills a blocking screen that asks the user to install a newer build. account fills the screen
 * for Telegram linking, Premium and settings profiles. Premium-only actions first go through paid,
 * which shows a purchase dialog and returns false when the client reports no premium. Saved
 * profiles are read from client.profiles() and applied through the caller's ProfileHost, then the
 * activity is recreated so the new settings take effect.
 */
package ru.prideto.shared;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessPanel {
    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest; for example
     * 12 at density 2.75 gives 33.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    /**
     * size goes to setTextSize, so it is in scaled pixels. The view is returned so callers can
     * change it later, as account does with its status line.
     */
    public static TextView text(Activity activity, LinearLayout root, String value, int size) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xFFECE8F2);
        text.setPadding(0, dp(activity, 12), 0, dp(activity, 10));
        root.addView(text);
        return text;
    }
    /**
     * The accent colour is read from the client when the button is built, so a theme change shows
     * only on buttons built afterwards.
     */
    public static Button button(Activity activity, LinearLayout root, String label, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(0xFF08090D);
        button.setBackgroundTintList(ColorStateList.valueOf(AccessClient.get(activity).accent()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(activity, 8);
        button.setMinHeight(dp(activity, 52));
        root.addView(button, params);
        button.setOnClickListener(listener);
        return button;
    }
    private static void toast(Activity activity, String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
    /**
     * Returns true at once for premium users. Otherwise it shows the purchase dialog and returns
     * false, so every caller must return without acting. The dialog's positive button opens the
     * premium site.
     */
    private static boolean paid(Activity activity) {
        AccessClient client = AccessClient.get(activity);
        if (client.premium()) return true;
        new AlertDialog.Builder(activity)
                .setTitle("PRO1 Premium")
                .setMessage("Эта функция доступна с Premium за 199 ₽ навсегда. Покупка привязывается к Telegram-аккаунту.")
                .setPositiveButton("Открыть сайт", (d, i) -> client.openPremium(activity))
                .setNegativeButton("Закрыть", null)
                .show();
        return false;
    }
    /**
     * apply may throw, and callers catch this and show a failure toast. language is the value
     * stored with a newly saved profile.
     */
    public interface ProfileHost { void apply(JSONObject profile) throws Exception; String language(); }

    /**
     * The messages here are fixed when the screen is built and no listener is registered. After
     * refreshNow finishes, the premium or testing line changes only if the screen is rebuilt.
     * Testing takes priority over premium.
     */
    public static void gate(Activity activity, LinearLayout root) {
        AccessClient client = AccessClient.get(activity);
        text(activity, root, "Нужно обновить приложение", 30);
        text(activity, root, "Вышла новая сборка PRO1. Установите её, чтобы продолжить просмотр TikTok.", 17);
        text(activity, root, "Обновление опубликовано в канале @sample_news_feed.", 14);
        button(activity, root, "Перейти в канал обновлений ↗", v -> client.openChannel(activity));
        text(activity, root, client.testing()
                ? "Идёт тестирование: обновление внутри приложения доступно всем."
                : client.premium()
                ? "Premium: обновление можно установить прямо здесь."
                : "Бесплатный APK можно скачать в канале. После установки новой версии этот экран исчезнет.", 14);
        button(activity, root, "Обновить статус", v -> client.refreshNow());
        // moveTaskToBack(true) sends the whole task to the background instead of finishing the
        // activity.
        button(activity, root, "Закрыть приложение", v -> activity.moveTaskToBack(true));
    }

    public static void account(Activity activity, LinearLayout root, ProfileHost host) {
        AccessClient client = AccessClient.get(activity);
        text(activity, root, "Telegram и Premium", 24);
        TextView status = text(activity, root, client.status, 14);
        button(activity, root, "Объявления и уведомления",
                v -> activity.startActivity(new Intent(activity, MobileInboxActivity.class)));
        // The client can notify after the activity is gone, so the destroyed check keeps a dead
        // TextView from being updated.
        AccessClient.Listener updateStatus = () -> {
            if (!activity.isDestroyed()) status.setText(client.status);
        };
        client.listeners.add(updateStatus);
        // Removing the listener when root detaches stops the client's list from holding this view
        // and activity. Without it, every rebuild, such as a recreate, would add one more
        // listener.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { client.listeners.remove(updateStatus); }
        });
        // The label reflects the linked state at build time only. The callback treats a non-empty
        // error string as failure, and on success the body must contain botUrl. If botUrl is
        // missing, the catch turns it into a toast.
        button(activity, root, client.linked() ? "Перепривязать Telegram" : "Привязать Telegram", v -> client.startLink((body, error) -> {
            if (activity.isDestroyed()) return;
            if (!error.isEmpty()) { toast(activity, error); return; }
            try { AccessClient.open(activity, body.getString("botUrl")); }
            catch (Exception e) { toast(activity, "Не удалось открыть Telegram"); }
        }));
        button(activity, root, "Проверить привязку", v -> client.pollLink((body, error) -> {
            if (activity.isDestroyed()) return;
            // pending defaults to true when the field is absent, so a reply without it reads as
            // still waiting for confirmation.
            if (!error.isEmpty()) toast(activity, error);
            else toast(activity, body.optBoolean("pending", true)
                    ? "Подтвердите запрос в Telegram-боте"
                    : "Аккаунт привязан. Статус Premium обновлён.");
        }));
        button(activity, root, "Обновить статус Premium", v -> client.refreshNow());
        button(activity, root, "Аккаунт и Premium на сайте ↗", v -> client.openPremium(activity));
        button(activity, root, "Наш Telegram-канал ↗", v -> client.openChannel(activity));
        // The unlink button is added only if the device was linked when the screen was built.
        if (client.linked()) button(activity, root, "Отвязать Telegram от этого устройства", v ->
                new AlertDialog.Builder(activity)
                        .setTitle("Отвязать устройство?")
                        .setMessage("Покупка останется за Telegram-аккаунтом. На этом устройстве Premium потребуется подтвердить заново.")
                        .setPositiveButton("Отвязать", (d, i) -> client.logout())
                        .setNegativeButton("Закрыть", null)
                        .show());

        text(activity, root, "Premium · профили и оформление", 22);
        button(activity, root, "Тема панели PRO1", v -> {
            if (!paid(activity)) return;
            new AlertDialog.Builder(activity)
                    .setTitle("Цвет панели PRO1")
                    .setItems(new String[]{"Бирюзовый", "Розовый", "Фиолетовый"}, (d, which) -> {
                        // which indexes both arrays, so the theme keys must stay in the same order
                        // as the labels. recreate rebuilds the screen so the buttons pick up the
                        // new accent.
                        client.theme(new String[]{"cyan", "pink", "violet"}[which]);
                        activity.recreate();
                    }).show();
        });
        button(activity, root, "Сохранить текущие настройки в профиль", v -> {
            if (!paid(activity)) return;
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint("Например, Русская лента");
            new AlertDialog.Builder(activity)
                    .setTitle("Новый профиль")
                    .setView(input)
                    .setPositiveButton("Сохранить", (d, i) -> {
                        // The text is passed exactly as typed, including an empty name. Any
                        // exception from saveProfile is shown through its own message.
                        try { client.saveProfile(input.getText().toString(), host.language()); toast(activity, "Профиль сохранён"); }
                        catch (Exception e) { toast(activity, e.getMessage()); }
                    })
                    .setNegativeButton("Закрыть", null)
                    .show();
        });
        button(activity, root, "Выбрать сохранённый профиль", v -> {
            if (!paid(activity)) return;
            try {
                // The dialog lambda captures this profiles array, so which indexes the same
                // snapshot the names came from.
                JSONArray profiles = client.profiles().getJSONArray("profiles");
                if (profiles.length() == 0) { toast(activity, "Сначала сохраните профиль"); return; }
                String[] names = new String[profiles.length()];
                // Every entry must have a name. A missing one throws, and the outer catch reports
                // the whole list as unreadable.
                for (int i = 0; i < names.length; i++) names[i] = profiles.getJSONObject(i).getString("name");
                new AlertDialog.Builder(activity).setTitle("Профили настроек").setItems(names, (d, which) -> {
                    // apply runs before activeProfile, so if apply throws, the profile is not
                    // recorded as active and the activity is not recreated.
                    try { JSONObject profile = profiles.getJSONObject(which); host.apply(profile); client.activeProfile(profile);
                        toast(activity, "Профиль применён"); activity.recreate(); }
                    catch (Exception e) { toast(activity, "Не удалось применить профиль"); }
                }).setNegativeButton("Закрыть", null).show();
            } catch (Exception e) { toast(activity, "Не удалось прочитать профили"); }
        });
        button(activity, root, "Удалить профиль", v -> {
            if (!paid(activity)) return;
            try {
                JSONArray profiles = client.profiles().getJSONArray("profiles");
                if (profiles.length() == 0) { toast(activity, "Сохранённых профилей нет"); return; }
                String[] names = new String[profiles.length()];
                for (int i = 0; i < names.length; i++) names[i] = profiles.getJSONObject(i).getString("name");
                new AlertDialog.Builder(activity).setTitle("Удалить профиль").setItems(names, (d, which) -> {
                    // deleteProfile receives the list position as it was shown. This assumes the
                    // stored list has not changed between reading it and the tap.
                    try { client.deleteProfile(which); toast(activity, "Профиль удалён"); }
                    catch (Exception e) { toast(activity, "Не удалось удалить профиль"); }
                }).show();
            } catch (Exception e) { toast(activity, "Не удалось прочитать профили"); }
        });
        button(activity, root, "Сохранить профили в облако", v -> {
            if (!paid(activity)) return;
            // An empty error string means success. The toast shows either the success message or
            // the error text.
            client.saveCloud((b, e) -> toast(activity, e.isEmpty() ? "Профили сохранены за вашим Telegram-аккаунтом" : e));
        });
        button(activity, root, "Загрузить профили из облака", v -> {
            if (!paid(activity)) return;
            // The confirmation is needed because loadCloud replaces the local profiles instead of
            // merging with them.
            new AlertDialog.Builder(activity)
                    .setTitle("Загрузить профили?")
                    .setMessage("Локальные профили будут заменены сохранёнными в вашем Telegram-аккаунте.")
                    .setPositiveButton("Загрузить", (d, i) ->
                            client.loadCloud((b, e) -> toast(activity, e.isEmpty() ? "Профили загружены" : e)))
                    .setNegativeButton("Закрыть", null)
                    .show();
        });
        // A static footnote that is not updated with the theme or the sync state.
        text(activity, root, "Темы меняют панель PRO1. Профиль сохраняет язык видео и цвет панели. Синхронизация требует подключения к интернету.", 12);
    }

}
