/*
 * Runs background update work under two unique WorkManager names. CHECK is a periodic check and
 * DOWNLOAD is a one-time download, and the two are told apart by the "download" input flag. Both
 * go through AppUpdates.run. When a check finds an offer it notifies, and with auto-download on it
 * queues the download job. Each run reads the autoCheck and autoDownload settings at its start, so
 * a run that begins after a setting is turned off returns success without doing anything. schedule
 * applies the settings to WorkManager and should be called again whenever they change.
 */
package ru.prideto.lenta;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Фоновая проверка и скачивание обновлений через WorkManager с сетевыми ограничениями. */
public final class UpdateWorker extends Worker {
    public static final String CHECK = "pro1-lenta-update-check";
    public static final String DOWNLOAD = "pro1-lenta-update-download";

    public UpdateWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    @Override public Result doWork() {
        // autoCheck also gates download runs, so turning off checks silences a download that is
        // already queued.
        AppUpdates updates = AppUpdates.get(getApplicationContext());
        if (!updates.autoCheck()) return Result.success();
        boolean download = getInputData().getBoolean("download", false);
        // Скачивание выполняется только при включённой настройке автоматического скачивания.
        if (download && !updates.autoDownload()) return Result.success();
        try {
            // The lambda turns a WorkManager stop into an IOException, so a cancelled run ends
            // through the retry path below.
            UpdateOffer offer = updates.run(download, true, () -> {
                if (isStopped()) throw new IOException("Загрузка отменена");
            });
            if (offer != null) {
                // Download runs also notify, so the user hears about the offer again once the file
                // is ready.
                updates.notifyOffer(offer);
                // Проверка ставит скачивание в очередь только при включённом автоскачивании.
                if (!download && updates.autoDownload()) enqueueDownload(getApplicationContext());
            }
            return Result.success();
        } catch (IOException transientFailure) {
            // getRunAttemptCount starts at 0, so attempts 0 and 1 retry with the 30-minute
            // exponential backoff, and attempt 2 fails. Cancellation counts as a transient failure
            // too.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        } catch (Exception terminalFailure) {
            // Остальные ошибки повтором не исправляются.
            return Result.failure();
        }
    }

    public static void schedule(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        if (!AppUpdates.get(context).autoCheck()) {
            // При отключённой автопроверке отменяются и ожидающие скачивания.
            manager.cancelUniqueWork(CHECK);
            manager.cancelUniqueWork(DOWNLOAD);
            return;
        }
        // Runs every 12 hours whenever any network is connected, unlike downloads, which need an
        // unmetered one.
        PeriodicWorkRequest check = new PeriodicWorkRequest.Builder(UpdateWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES).build();
        // Повторное применение настройки не сбрасывает ближайший периодический запуск.
        manager.enqueueUniquePeriodicWork(CHECK, ExistingPeriodicWorkPolicy.UPDATE, check);
    }

    public static void enqueueDownload(Context context) {
        // Requires an unmetered network and storage that is not low. KEEP leaves an existing
        // pending or running download in place, so repeated checks never stack duplicate
        // downloads.
        OneTimeWorkRequest download = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setInputData(new Data.Builder().putBoolean("download", true).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
                        .setRequiresStorageNotLow(true).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniqueWork(DOWNLOAD, ExistingWorkPolicy.KEEP, download);
    }
}
