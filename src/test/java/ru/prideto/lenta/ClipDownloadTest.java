/*
 * Runs ClipDownloadWorker in two ways and checks that a CDN clip URL ends as a MediaStore video
 * whose bytes equal CdnStandIn.VIDEO. The first way calls the worker's doWork directly through
 * TestWorkerBuilder. The second enqueues the worker in WorkManager and opens ClipDownloadActivity
 * for it. setUp brings up the servers through LentaTest.standIn before every test. download feeds
 * the worker a single media_url value, and rows counts gallery videos to prove that refused
 * downloads wrote nothing. The screen test enqueues each request before opening the activity with
 * that request's id, then polls the window with until.
 */
package ru.prideto.lenta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.prideto.stubs.CdnStandIn;

public class ClipDownloadTest extends LentaTest {
    /**
     * The clip URL used by every success case; the first test asserts that it yields 100,000 bytes
     * saved as video/mp4.
     */
    private static final String VIDEO = "https://v16.tiktokcdn.com/video/clip_1.mp4";
    private Application app;

    @Before public void setUp() throws Exception {
        standIn();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the worker with only the media_url key set and calls doWork straight away, so the
     * Result comes back without WorkManager scheduling or constraints.
     */
    private ListenableWorker.Result download(String url) {
        return TestWorkerBuilder.from(app, ClipDownloadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("media_url", url).build()).build().doWork();
    }

    private int rows() {
        // Queries the external video collection with no projection or filter, so every visible
        // video row counts.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A null cursor counts as zero, so an empty gallery and a failed query look the same
            // to the tests.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test public void workerFetchesTheVideoInRangePartsIntoTheGallery() throws Exception {
        ListenableWorker.Result result = download(VIDEO);
        assertTrue(result instanceof ListenableWorker.Result.Success);
        Data output = result.getOutputData();
        assertEquals("video/mp4", output.getString("mime_type"));
        // The name must be PRO1_, digits, an underscore, eight hex or dash characters and .mp4;
        // for example PRO1_42_3f2a-9c1.mp4 matches.
        assertTrue(output.getString("file_name").matches("PRO1_[0-9]+_[0-9a-f-]{8}\\.mp4"));
        assertEquals(100_000, output.getLong("bytes", 0));
        // Reading the saved entry back through its content URI proves the whole body reached the
        // gallery, byte for byte.
        try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(output.getString("video_uri")))) {
            assertArrayEquals(CdnStandIn.VIDEO, input.readAllBytes());
        }
    }

    /**
     * The two refusals give two different error texts: one for a host outside the allowed CDN, one
     * for an allowed host whose body is not a video.
     */
    @Test public void workerRefusesOtherHostsAndBodiesThatAreNoVideo() {
        ListenableWorker.Result refused = download("https://evil.example/video/clip.mp4");
        assertEquals("Исходный поток видео недоступен", refused.getOutputData().getString("error"));
        ListenableWorker.Result page = download("https://v16.tiktokcdn.com/watch");
        assertEquals("Сервер вернул не исходный видеофайл", page.getOutputData().getString("error"));
        // Neither refusal may leave a gallery row behind.
        assertEquals(0, rows());
    }

    private ClipDownloadActivity screen(OneTimeWorkRequest request) {
        // Enqueued first, so the work_id handed to the activity already names existing work when
        // the activity is set up.
        WorkManager.getInstance(app).enqueue(request);
        return Robolectric.buildActivity(ClipDownloadActivity.class, new Intent(app, ClipDownloadActivity.class)
                .putExtra("work_id", request.getId().toString())).setup().get();
    }

    private static OneTimeWorkRequest request(String url, long delayMinutes) {
        // A 60-minute initial delay keeps the work waiting, so the screen stays in its loading
        // state; a delay of 0 lets it run at once.
        return new OneTimeWorkRequest.Builder(ClipDownloadWorker.class).setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setInputData(new Data.Builder().putString("media_url", url).build()).build();
    }

    @Test public void screenShowsProgressSavedFileErrorAndCancel() throws Exception {
        ClipDownloadActivity waiting = screen(request(VIDEO, 60));
        // The delayed work shows the loading text until Cancel is pressed, and the cancelled text
        // afterwards.
        until(() -> find(waiting, "Загружаем исходное видео…") != null);
        click(waiting, "Отменить загрузку");
        until(() -> find(waiting, "Загрузка отменена") != null);

        ClipDownloadActivity saved = screen(request(VIDEO, 0));
        // The open button exists from the start and becomes visible only once the file is saved,
        // so the poll waits for visibility rather than presence.
        until(() -> find(saved, "Открыть видео").getVisibility() == View.VISIBLE);
        click(saved, "Открыть видео");
        // Open hands the saved media URI, typed video/mp4, to another activity; share goes through
        // a system chooser instead.
        Intent open = shadowOf(saved).getNextStartedActivity();
        assertEquals("video/mp4", open.getType());
        assertTrue(open.getDataString().startsWith("content://media/"));
        click(saved, "Поделиться файлом");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(saved).getNextStartedActivity().getAction());

        ClipDownloadActivity failed = screen(request("https://v16.tiktokcdn.com/watch", 0));
        // A failed work item shows the same error text that the worker returns for a body that is
        // not a video.
        until(() -> find(failed, "Сервер вернул не исходный видеофайл") != null);
    }
}
