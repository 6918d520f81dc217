/*
 * Starts MainActivity once, with no saved preferences, and checks the first-launch state. The
 * welcome buttons must be present. WorkManager must also hold exactly one work item, still
 * enqueued, under the unique name UpdateWorker.CHECK.
 */
package ru.prideto.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends LentaTest {
    @Test public void firstLaunchShowsWelcomeAndSchedulesUpdateCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(activity, "Открыть ленту"));
        assertNotNull(find(activity, "Открыть PRIDETO"));
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(UpdateWorker.CHECK).get();
        // Exactly one entry: starting must not add a second item under the same unique name.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
