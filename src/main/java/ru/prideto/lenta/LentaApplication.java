/*
 * At process start, schedules the update worker and creates the shared MobileHub for this
 * application.
 */
package ru.prideto.lenta;

import android.app.Application;

import ru.prideto.shared.MobileHub;

public final class LentaApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        UpdateWorker.schedule(this);
        MobileHub.get(this);
    }
}
