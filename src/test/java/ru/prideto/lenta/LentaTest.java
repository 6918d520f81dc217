package ru.prideto.lenta;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Base of the app's tests: Robolectric as the device, process singletons cleared after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class LentaTest {
    @After public void clearProcess() throws Exception {
        // Background work of this test must not reach the next one.
        stop("ru.prideto.shared.AccessClient", "worker");
        stop("ru.prideto.shared.MobileHub", "worker");
        stop("ru.prideto.lenta.AppUpdates", "executor");
        clear("ru.prideto.shared.AccessClient", "instance", null);
        clear("ru.prideto.shared.MobileHub", "instance", null);
        clear("ru.prideto.lenta.AppUpdates", "instance", null);
        clear("ru.prideto.lenta.Pro1Firebase", "pending", false);
        clear("ru.prideto.lenta.Pro1Firebase", "checked", 0L);
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        clear("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
    }

    /** Starts the stand-in servers of stubs/ and puts them back to their data files. */
    public static void standIn() throws Exception {
        ru.prideto.stubs.StandIn.start();
        ru.prideto.stubs.ServiceStandIn.reset();
        ru.prideto.stubs.PublisherStandIn.reset();
    }

    /** Has the app read the config the service stand-in serves now. */
    public static void refreshConfig() throws Exception {
        ru.prideto.shared.AccessClient client = ru.prideto.shared.AccessClient.get(org.robolectric.RuntimeEnvironment.getApplication());
        // The refresh notifies its listeners last, after the config reached MobileHub too.
        boolean[] done = {false};
        ru.prideto.shared.AccessClient.Listener listener = () -> done[0] = true;
        client.listeners.add(listener);
        client.refreshNow();
        until(() -> done[0]);
        client.listeners.remove(listener);
    }

    /** Ids of the notifications shown now with this tag (null: no tag), in ascending order. */
    public static List<Integer> shown(String tag) {
        List<Integer> ids = new ArrayList<>();
        for (android.service.notification.StatusBarNotification item : org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class).getActiveNotifications())
            if (java.util.Objects.equals(tag, item.getTag())) ids.add(item.getId());
        java.util.Collections.sort(ids);
        return ids;
    }

    private static void stop(String type, String name) throws Exception {
        Field instance = Class.forName(type).getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) == null) return;
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        java.util.concurrent.ExecutorService executor = (java.util.concurrent.ExecutorService) field.get(instance.get(null));
        executor.shutdownNow();
        executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void clear(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background threads post back. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The main looper's clock moves with the wait, so delayed posts (polls, tickers) run.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The shown view whose text or content description is this label, or null. */
    public static View find(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    public static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())
                || label.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View hit = find(((ViewGroup) view).getChildAt(i), label);
            if (hit != null) return hit;
        }
        return null;
    }

    /** The first view of this type in the activity's window, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T hit = first(((ViewGroup) view).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return null;
    }

    public static void click(Activity activity, String label) {
        View view = find(activity, label);
        if (view == null) throw new AssertionError("no view " + label);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
