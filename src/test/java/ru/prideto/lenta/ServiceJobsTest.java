package ru.prideto.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.prideto.shared.AccessClient;
import ru.prideto.shared.MobileHub;
import ru.prideto.shared.MobileInboxActivity;
import ru.prideto.shared.MobileJob;
import ru.prideto.shared.MobilePushReceiver;
import ru.prideto.stubs.ServiceStandIn;

public class ServiceJobsTest extends LentaTest {
    private Application app;

    @Before public void setUp() throws Exception {
        standIn();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void sync() throws Exception {
        boolean[] done = {false};
        MobileHub.get(app).sync(true, () -> done[0] = true);
        until(() -> done[0]);
    }

    @Test public void configRefreshSavesFlagsAndRequiredUpdateOpensUpdates() throws Exception {
        ServiceStandIn.config.put("testing", true).put("accountsEnabled", false)
                .getJSONObject("releases").put("lite", new JSONObject()
                        .put("versionCode", 10).put("requiredVersionCode", 10).put("minSdk", 24));
        refreshConfig();
        AccessClient client = AccessClient.get(app);
        assertTrue(client.testing());
        assertFalse(client.prefs.getBoolean("accounts_enabled", true));
        assertTrue(client.required());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdatesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("pro1_required_update", false));
    }

    @Test public void configWithAnotherChannelIsRefused() throws Exception {
        ServiceStandIn.config.put("channelUrl", "https://t.me/otherchannel").put("testing", false);
        AccessClient client = AccessClient.get(app);
        client.refreshNow();
        until(() -> client.status.startsWith("Не удалось"));
        assertTrue(client.testing());
    }

    @Test public void announcementsNotifyByCategoryAndInboxAcks() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ServiceStandIn.announcements
                .put(new JSONObject().put("id", 4).put("category", "news").put("title", "Старое")
                        .put("body", "b").put("url", "https://t.me/examplechannel").put("ttlSeconds", -10))
                .put(new JSONObject().put("id", 5).put("category", "news").put("title", "Чужая ссылка")
                        .put("body", "b").put("url", "https://evil.example/x").put("ttlSeconds", 600));
        sync();
        MobileHub hub = MobileHub.get(app);
        assertTrue(ServiceStandIn.devices.containsKey(hub.prefs.getString("device_id", "")));
        assertEquals(List.of(1, 2), shown("pro1_message"));
        assertEquals(3, hub.inbox().length());

        hub.enabled("promo", true);
        sync();
        assertEquals(List.of(1, 2, 3), shown("pro1_message"));

        MobileInboxActivity inbox = Robolectric.buildActivity(MobileInboxActivity.class).setup().get();
        until(() -> find(inbox, "PRIDETO") != null);
        assertNotNull(find(inbox, "Сервис работает"));
        assertNull(find(inbox, "Старое"));
        assertNull(find(inbox, "Чужая ссылка"));
        List<View> open = new ArrayList<>();
        collect(inbox.getWindow().getDecorView(), "Открыть ↗", open);
        open.get(0).performClick();
        assertEquals("https://t.me/examplechannel", shadowOf(inbox).getNextStartedActivity().getDataString());
        assertTrue(hub.prefs.getBoolean("read_1", false));
        until(() -> ServiceStandIn.acks.getOrDefault(hub.prefs.getString("device_id", ""), List.of()).contains(1));

        ((android.widget.Switch) find(inbox, "Новости приложения")).setChecked(false);
        assertFalse(hub.enabled("news"));
        assertFalse(shown("pro1_message").contains(2));
    }

    private static void collect(View view, String label, List<View> into) {
        if (view instanceof android.widget.TextView && label.equals(((android.widget.TextView) view).getText().toString()))
            into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), label, into);
    }

    @Test public void jobSyncsAndCampaignPushesWakeIt() throws Exception {
        MobileJob job = Robolectric.buildService(MobileJob.class).create().get();
        assertTrue(job.onStartJob(null));
        until(() -> shadowOf(job).getIsJobFinished());
        assertFalse(MobileHub.get(app).inbox().length() == 0);

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Pro1FirebaseService service = Robolectric.buildService(Pro1FirebaseService.class).create().get();
        service.onMessageReceived(push("042"));
        new MobilePushReceiver().onReceive(app, new Intent().putExtra("pro1_campaign_id", "042"));
        assertNull(scheduler.getPendingJob(7352));
        service.onMessageReceived(push("42"));
        assertNotNull(scheduler.getPendingJob(7352));
        scheduler.cancel(7352);
        new MobilePushReceiver().onReceive(app, new Intent().putExtra("pro1_campaign_id", "42"));
        JobInfo woken = scheduler.getPendingJob(7352);
        assertEquals(MobileJob.class.getName(), woken.getService().getClassName());
    }

    private static RemoteMessage push(String campaign) {
        Bundle data = new Bundle();
        data.putString("pro1_campaign_id", campaign);
        return new RemoteMessage(data);
    }

    @Test public void firebaseClientFromConfigEndsInTokenOrStatus() throws Exception {
        ServiceStandIn.config.put("firebaseClients", new JSONObject().put("lite", new JSONObject()
                .put("appId", "1:123456789012:android:0123456789abcdef").put("apiKey", "AIzaStandInKey0000000000000000000000000")
                .put("senderId", "123456789012").put("projectId", "pro1-lenta")));
        refreshConfig();
        MobileHub hub = MobileHub.get(app);
        assertTrue(hub.prefs.getString("firebase_client", "").contains("pro1-lenta"));
        until(() -> hub.prefs.contains("fcm_token") || hub.prefs.getString("fcm_status", "").startsWith("Firebase пока"));

        String token = "stand-in-token:" + "a".repeat(40);
        Robolectric.buildService(Pro1FirebaseService.class).create().get().onNewToken(token);
        until(() -> {
            JSONObject device = ServiceStandIn.devices.get(hub.prefs.getString("device_id", ""));
            return device != null && token.equals(device.optString("fcmToken"));
        });
    }

    @Test public void promotionCardShowsClosesAndWaitsForItsInterval() throws Exception {
        AccessClient.get(app).prefs.edit().putBoolean("started", false).apply();
        refreshConfig();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        ShadowLooper.idleMainLooper(2_100, java.util.concurrent.TimeUnit.MILLISECONDS);
        View card = root.findViewWithTag("pro1_promotion");
        assertNotNull(card);
        find(card, "×").performClick();
        assertNull(root.findViewWithTag("pro1_promotion"));
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2_100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(root.findViewWithTag("pro1_promotion"));
    }
}
