/*
 * Shows the announcement inbox and notification settings, rebuilding the whole screen from
 * MobileHub state each time show() runs. onCreate draws once from whatever the hub already holds,
 * then asks the hub to sync and redraws when its callback arrives. The refresh button and the
 * permission result follow the same sync-and-redraw path. Category switches write straight back to
 * the hub, and opening an item's link marks that item read through the hub.
 */
package ru.prideto.shared;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileInboxActivity extends Activity {
    /**
     * Assigned in onCreate before the first show(), which reads status, prefs and inbox from it.
     */
    private MobileHub hub;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        hub = MobileHub.get(this);
        show();
        hub.sync(true, () -> {
            // The callback can arrive after the user has left, so drawing into a destroyed
            // activity is skipped.
            if (!isDestroyed()) show();
        });
    }

    private void show() {
        // Each call builds a new view tree and replaces the content view, so earlier switches and
        // buttons are discarded rather than updated.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(28, 48, 28, 40);
        page.setBackgroundColor(0xFF09090D);
        ScrollView scroll = new ScrollView(this); scroll.addView(page); setContentView(scroll);
        AccessPanel.text(this, page, "Acme · объявления", 27);
        AccessPanel.text(this, page, hub.status, 13);
        // From API 33 notifications need a runtime permission, and the button appears only while
        // the hub reports it missing.
        if (Build.VERSION.SDK_INT >= 33 && !hub.permission())
            AccessPanel.button(this, page, "Разрешить уведомления", v -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71));
        for (String category : new String[]{"service", "news", "promo"}) {
            Switch control = new Switch(this);
            control.setText("service".equals(category) ? "Сервисные сообщения" :
                    "news".equals(category) ? "Новости приложения" : "Предложения AcmeVPN");
            control.setTextColor(0xFFFFFFFF);
            control.setChecked(hub.enabled(category));
            // Each lambda captures its own loop value, so toggling the "news" switch changes only
            // the "news" setting.
            control.setOnCheckedChangeListener((b, on) -> hub.enabled(category, on));
            page.addView(control);
        }
        // Shows a status text stored in the hub's prefs when one exists, otherwise the default
        // explanation.
        AccessPanel.text(this, page, hub.prefs.getString("fcm_status", "Мгновенные push подключаются после настройки Firebase владельцем. Объявления проверяются также при запуске и в фоне."), 12);
        AccessPanel.button(this, page, "Обновить объявления", v -> hub.sync(true, () -> {
            if (!isDestroyed()) show();
        }));
        JSONArray inbox = hub.inbox();
        if (inbox.length() == 0) AccessPanel.text(this, page, "Пока нет актуальных объявлений", 17);
        // A JSON error on any field skips the rest of that item, while its title or body already
        // added stay on the page.
        for (int i = 0; i < inbox.length(); i++) try {
            JSONObject item = inbox.getJSONObject(i); int id = item.getInt("id");
            AccessPanel.text(this, page, item.getString("title"), 21);
            AccessPanel.text(this, page, item.getString("body"), 15);
            String url = item.getString("url");
            AccessPanel.button(this, page, "Открыть ↗", v -> {
                // The link is checked at click time, and a rejected link does nothing and leaves
                // the item unread.
                if (MobileLinks.safe(url)) { hub.read(id); AccessClient.open(this, url); }
            });
            // A message opened from a notification counts as read.
            if (getIntent().getIntExtra("message_id", 0) == id) hub.read(id);
        } catch (Exception ignored) {}
        AccessPanel.text(this, page, "Android может откладывать фоновую проверку для экономии батареи. После принудительной остановки приложения откройте его снова, чтобы возобновить уведомления.", 12);
        AccessPanel.button(this, page, "← Вернуться", v -> finish());
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(code, permissions, result);
        // Whatever the user chose, the hub syncs and the page redraws at once, so the permission
        // button goes away once it is granted.
        hub.sync(true, null); show();
    }
}
