/*
 * Shows the live state of one WorkManager download job, identified by the "work_id" intent extra,
 * on a screen built in code. While the activity is resumed, a self-rescheduling poll asks
 * WorkManager for the job's WorkInfo once a second. Each answer goes to render on the main thread,
 * which updates the status text, the progress bar and the buttons. When the job succeeds, its
 * output data supplies the video Uri and MIME type used by the open and share actions. The cancel
 * button asks WorkManager to stop the job, and the next poll shows the result.
 */
package ru.prideto.lenta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;
import java.util.concurrent.Executor;

public final class ClipDownloadActivity extends Activity {
    /**
     * Polls and listener callbacks are all posted through this main-looper handler, so UI updates
     * stay on the main thread and removeCallbacks in onPause can drop a pending poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UUID id;
    private TextView status; private ProgressBar progress; private Button open, share, cancel;
    /**
     * video and mime are set only by render on success, which is also when the open and share
     * buttons become visible; active gates the poll loop and late listener callbacks.
     */
    private Uri video; private String mime = "video/mp4"; private boolean active;
    // Polls the download work state once a second while the activity is resumed.
    private final Runnable poll = new Runnable() { @Override public void run() { if (!active) return; ListenableFuture<WorkInfo> future = WorkManager.getInstance(ClipDownloadActivity.this).getWorkInfoById(id); future.addListener(() -> { if (!active) return; try { render(future.get()); } catch (Exception ex) { status.setText("Получаем состояние загрузки…"); } }, getMainExecutorCompat()); handler.postDelayed(this, 1000); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing extra or a malformed string throws, and the activity finishes before building
        // any views, so id is set whenever poll or cancel run.
        try { id = UUID.fromString(getIntent().getStringExtra("work_id")); }
        catch (Exception ex) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(48, 64, 48, 48); root.setBackgroundColor(0xff090a10);
        TextView title = new TextView(this); title.setText("Скачивание ролика"); title.setTextSize(26); title.setTextColor(0xfffafafa); root.addView(title);
        status = new TextView(this); status.setTextColor(0xffbbbbc4); status.setTextSize(16); status.setPadding(0, 32, 0, 24); root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 12));
        open = new Button(this); open.setText("Открыть видео"); open.setVisibility(View.GONE); open.setOnClickListener(v -> openVideo()); root.addView(open);
        share = new Button(this); share.setText("Поделиться файлом"); share.setVisibility(View.GONE); share.setOnClickListener(v -> shareVideo()); root.addView(share);
        // This only requests cancellation; the CANCELLED state appears on a later poll.
        cancel = new Button(this); cancel.setText("Отменить загрузку"); cancel.setOnClickListener(v -> WorkManager.getInstance(this).cancelWorkById(id)); root.addView(cancel);
        setContentView(root);
    }

    /**
     * Adapts the handler into an Executor, so future listeners run on the main thread without
     * needing the platform main executor.
     */
    private Executor getMainExecutorCompat() { return runnable -> handler.post(runnable); }

    /**
     * For running work, the "received" and "total" progress values are byte counts: received
     * 5242880 of total 10485760 gives 50% and 5.0 MB, while a missing total (default -1) makes the
     * bar indeterminate.
     */
    private void render(WorkInfo info) {
        // A null WorkInfo means WorkManager has no record of the job yet.
        if (info == null) { status.setText("Подготавливаем загрузку…"); return; }
        boolean ok = info.getState() == WorkInfo.State.SUCCEEDED;
        open.setVisibility(ok ? View.VISIBLE : View.GONE); share.setVisibility(ok ? View.VISIBLE : View.GONE);
        // All finished states hide cancel and progress, so only running or queued work can be
        // cancelled from here.
        cancel.setVisibility(info.getState().isFinished() ? View.GONE : View.VISIBLE); progress.setVisibility(info.getState().isFinished() ? View.GONE : View.VISIBLE);
        if (ok) { video = Uri.parse(info.getOutputData().getString("video_uri")); mime = info.getOutputData().getString("mime_type"); status.setText("Видео сохранено в галерею · Movies/PRO1 Lenta\n" + info.getOutputData().getString("file_name")); }
        else if (info.getState() == WorkInfo.State.FAILED) status.setText(info.getOutputData().getString("error"));
        else if (info.getState() == WorkInfo.State.CANCELLED) status.setText("Загрузка отменена");
        else { long received = info.getProgress().getLong("received", 0), total = info.getProgress().getLong("total", -1); status.setText(total > 0 ? received * 100 / total + "% · " + received / 1048576f + " МБ" : "Загружаем исходное видео…"); progress.setIndeterminate(total <= 0); if (total > 0) progress.setProgress((int) (received * 100 / total)); }
    }

    private void openVideo() { try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(video, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch (ActivityNotFoundException ex) { Toast.makeText(this, "Видеоплеер не найден", Toast.LENGTH_SHORT).show(); } }
    private void shareVideo() { startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, video).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Поделиться видео")); }
    /**
     * The first poll runs immediately and then reschedules itself each second.
     */
    @Override protected void onResume() { super.onResume(); active = true; handler.post(poll); }
    /**
     * active is cleared first so that callbacks already posted for an earlier poll return without
     * touching the views.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(poll); super.onPause(); }
}
