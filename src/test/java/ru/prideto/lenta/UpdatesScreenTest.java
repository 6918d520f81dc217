package ru.prideto.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.prideto.shared.AccessClient;
import ru.prideto.shared.MobileInboxActivity;
import ru.prideto.stubs.ServiceStandIn;

public class UpdatesScreenTest extends LentaTest {
    private Application app;
    private AccessClient client;

    @Before public void setUp() throws Exception {
        standIn();
        app = RuntimeEnvironment.getApplication();
        client = AccessClient.get(app);
    }

    private UpdatesActivity open() {
        return Robolectric.buildActivity(UpdatesActivity.class).setup().get();
    }

    private void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String link(UpdatesActivity activity) throws Exception {
        click(activity, client.linked() ? "Перепривязать Telegram" : "Привязать Telegram");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String bot = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(bot.startsWith("https://t.me/pro1_link_bot?start=bind_"));
        click(activity, "Проверить привязку");
        toast("Подтвердите запрос в Telegram-боте");
        assertTrue(ServiceStandIn.confirm(bot.substring(bot.indexOf("bind_") + 5)));
        click(activity, "Проверить привязку");
        toast("Аккаунт привязан. Статус Premium обновлён.");
        return client.prefs.getString("access_token", "");
    }

    @Test public void requiredUpdateGuardOpensTheGate() throws Exception {
        client.prefs.edit().putLong("required_code", 10).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent guard = shadowOf(main).getNextStartedActivity();
        UpdatesActivity gate = Robolectric.buildActivity(UpdatesActivity.class, guard).setup().get();
        assertNotNull(find(gate, "Нужно обновить приложение"));
        assertNotNull(find(gate, "Отменить загрузку"));
        assertNull(find(open(), "Нужно обновить приложение"));
        assertNotNull(find(open(), "PRO1 Лента · установленная версия 0.2.2"));
    }

    @Test public void telegramLinkFromThePanel() throws Exception {
        UpdatesActivity activity = open();
        link(activity);
        assertTrue(client.linked());
        until(() -> find(activity, "Telegram-аккаунт привязан · базовый доступ") != null);
        click(activity, "Объявления и уведомления");
        assertEquals(MobileInboxActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        UpdatesActivity again = open();
        click(again, "Отвязать Telegram от этого устройства");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !client.linked());
    }

    @Test public void premiumButtonsAskUnpaidAccountsToBuy() throws Exception {
        UpdatesActivity activity = open();
        for (String label : new String[]{"Тема панели PRO1", "Сохранить текущие настройки в профиль",
                "Выбрать сохранённый профиль", "Удалить профиль", "Сохранить профили в облако",
                "Загрузить профили из облака"}) {
            click(activity, label);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("PRO1 Premium", shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
    }

    @Test public void premiumThemeProfilesAndCloud() throws Exception {
        UpdatesActivity activity = open();
        // Test code alone plays a purchase: the stand-in's billing answers unpaid.
        ServiceStandIn.accounts.get(ServiceStandIn.tokens.get(link(activity))).put("premium", true);
        client.refreshNow();
        until(() -> client.premium());

        click(activity, "Тема панели PRO1");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0xffff2379, client.accent());

        activity = open();
        app.getSharedPreferences("lenta", 0).edit().putString("video_language", "en").apply();
        click(activity, "Сохранить текущие настройки в профиль");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Английская лента");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("en", client.profiles().getJSONArray("profiles").getJSONObject(0).getString("language"));

        click(activity, "Сохранить профили в облако");
        toast("Профили сохранены за вашим Telegram-аккаунтом");
        assertEquals(1, client.prefs.getInt("cloud_revision", 0));

        app.getSharedPreferences("lenta", 0).edit().putString("video_language", "ru").apply();
        click(activity, "Выбрать сохранённый профиль");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("en", app.getSharedPreferences("lenta", 0).getString("video_language", ""));
        app.getSharedPreferences("lenta", 0).edit().putBoolean("started", true)
                .putString("last_page", "https://www.tiktok.com/foryou").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView browser = first(main.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(browser).getLastLoadedUrl().endsWith("lang=en-US"));

        activity = open();
        click(activity, "Удалить профиль");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, client.profiles().getJSONArray("profiles").length());
        click(activity, "Загрузить профили из облака");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Профили загружены");
        assertEquals("Английская лента", client.profiles().getJSONArray("profiles").getJSONObject(0).getString("name"));
        assertFalse(client.prefs.getString("cloud_profiles", "").isEmpty());
        ShadowLooper.idleMainLooper();
    }
}
