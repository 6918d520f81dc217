/*
 * At process start, schedules the update worker and creates the shared MobileHub for this
 * application.
 */
package ru.prideto.lenta;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import ru.prideto.shared.MobileHub;

public final class LentaApplication extends Application implements Configuration.Provider {
    @Override public void onCreate() {
        super.onCreate();
        UpdateWorker.schedule(this);
        MobileHub.get(this);
    }

    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
