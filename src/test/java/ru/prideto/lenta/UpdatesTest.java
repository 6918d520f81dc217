package ru.prideto.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.prideto.stubs.PublisherStandIn;
import ru.prideto.stubs.ServiceStandIn;

public class UpdatesTest extends LentaTest {
    private Application app;
    private AppUpdates updates;

    @Before public void setUp() throws Exception {
        standIn();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        updates = AppUpdates.get(app);
    }

    private List<WorkInfo.State> work(String name) throws Exception {
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) states.add(info.getState());
        return states;
    }

    /** Serves a config with this testing flag and waits until the app has read it. */
    private void testing(boolean value) throws Exception {
        ServiceStandIn.config.put("testing", value);
        refreshConfig();
    }

    private static SigningInfo signers(String signer) {
        SigningInfo info = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer)});
        return info;
    }

    /** Plays the device PackageManager: the installed app's signer and the archive's, for the part and the APK. */
    private void device(String apkSigner) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers("a1b2c3");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ru.prideto.lenta";
        archive.setLongVersionCode(10);
        archive.versionName = "0.2.3";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 24;
        archive.signingInfo = signers(apkSigner);
        String sha = PublisherStandIn.sha256(PublisherStandIn.apk());
        for (String name : new String[]{"download.part", "10-" + sha + ".apk"})
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates.directory(), name).getAbsolutePath(), archive);
    }

    private List<AppUpdates.Stage> download(UpdatePolicy.Checkpoint checkpoint) throws Exception {
        List<AppUpdates.Stage> stages = new ArrayList<>();
        updates.listen(state -> { if (stages.isEmpty() || stages.get(stages.size() - 1) != state.stage) stages.add(state.stage); });
        stages.clear();
        try { updates.run(true, false, checkpoint); } catch (Exception expected) { }
        until(() -> !updates.state().active() && !stages.isEmpty() && stages.get(stages.size() - 1) == updates.state().stage);
        return stages;
    }

    @Test public void checkFindsCurrentOrAvailableAndRestoresTheCachedOffer() throws Exception {
        PublisherStandIn.release.put("versionCode", 9).put("versionName", "0.2.2");
        assertNull(updates.run(false, false, () -> { }));
        assertEquals(AppUpdates.Stage.CURRENT, updates.state().stage);

        PublisherStandIn.release.put("versionCode", 10).put("versionName", "0.2.3");
        PublisherStandIn.failing.add("edge.publisher.example");
        PublisherStandIn.served.clear();
        UpdateOffer offer = updates.run(false, false, () -> { });
        assertEquals(10, offer.versionCode);
        assertEquals(List.of("origin.publisher.example"), PublisherStandIn.served);
        assertEquals(AppUpdates.Stage.AVAILABLE, updates.state().stage);
        assertEquals(List.of(401), shown(null));

        Field instance = AppUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(AppUpdates.Stage.AVAILABLE, AppUpdates.get(app).state().stage);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = find(main, "Доступна версия 0.2.3 · открыть");
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test public void manualButtonChecksThroughTheScreen() throws Exception {
        UpdatesActivity screen = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        click(screen, "Проверить обновления");
        until(() -> find(screen, "Доступна версия 0.2.3") != null);
        assertNotNull(find(screen, "Скачать обновление"));
    }

    @Test public void downloadNeedsTestingOrPremium() throws Exception {
        testing(false);
        try {
            updates.run(true, false, () -> { });
            fail();
        } catch (java.io.IOException refused) {
            assertTrue(refused.getMessage().contains("Premium"));
        }
    }

    @Test public void downloadVerifiesAndInstalls() throws Exception {
        testing(true);
        device("a1b2c3");
        assertEquals(List.of(AppUpdates.Stage.CHECKING, AppUpdates.Stage.CONNECTING, AppUpdates.Stage.DOWNLOADING,
                AppUpdates.Stage.VERIFYING, AppUpdates.Stage.READY), download(() -> { }));
        UpdateOffer offer = updates.state().offer;
        assertTrue(updates.apkFile(offer).isFile());

        UpdatesActivity screen = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        updates.install(screen);
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        updates.install(screen);
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("ru.prideto.lenta.updates", installer.getData().getAuthority());
    }

    @Test public void downloadFailsOnAnotherSignerOrHashAndCanBeCancelled() throws Exception {
        testing(true);
        device("ffff00");
        // The offer's host, then its mirror: both give the same APK, and both fail the signer check.
        assertEquals(2, java.util.Collections.frequency(download(() -> { }), AppUpdates.Stage.VERIFYING));
        assertEquals(AppUpdates.Stage.FAILED, updates.state().stage);
        assertEquals("Подпись APK отличается от установленного приложения", updates.state().error);

        device("a1b2c3");
        PublisherStandIn.release.put("sha256", "0".repeat(64));
        download(() -> { });
        assertEquals(AppUpdates.Stage.FAILED, updates.state().stage);
        assertFalse(updates.apkFile(updates.state().offer).isFile());
        assertFalse(new File(updates.directory(), "download.part").exists());

        PublisherStandIn.release.remove("sha256");
        download(() -> { if (updates.state().stage == AppUpdates.Stage.DOWNLOADING) updates.cancel(); });
        assertEquals(AppUpdates.Stage.CANCELLED, updates.state().stage);
    }

    @Test public void switchesCancelTheirWork() throws Exception {
        UpdateWorker.enqueueDownload(app);
        UpdatesActivity screen = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        first(find(screen, "Скачивать в сети без тарификации"), Switch.class).setChecked(false);
        assertEquals(List.of(WorkInfo.State.CANCELLED), work(UpdateWorker.DOWNLOAD));
        UpdateWorker.enqueueDownload(app);
        ((Switch) find(screen, "Проверять автоматически")).setChecked(false);
        assertEquals(WorkInfo.State.CANCELLED, work(UpdateWorker.CHECK).get(0));
        assertFalse(work(UpdateWorker.DOWNLOAD).contains(WorkInfo.State.ENQUEUED));
    }

    @Test public void checkWorkerNotifiesAndQueuesTheDownload() throws Exception {
        UpdateWorker worker = TestListenableWorkerBuilder.from(app, UpdateWorker.class).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(List.of(401), shown(null));
        assertEquals(List.of(WorkInfo.State.ENQUEUED), work(UpdateWorker.DOWNLOAD));
    }
}
