/*
 * Starts Firebase from the app ID, API key, sender ID and project ID in a server JSON object, then
 * fetches the messaging token and passes it to MobileHub. Calls are throttled: at most one attempt
 * per five minutes, and none while a token request is pending. The pending flag is cleared when
 * the token callback runs or when setup fails.
 */
package ru.prideto.lenta;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import ru.prideto.shared.MobileHub;

/** Initialises Firebase from server-supplied options and registers the messaging token. */
public final class Pro1Firebase {
    private static boolean pending;
    private static long checked;

    public static synchronized void initialize(Context context, JSONObject server)
            throws Exception {
        // Example: a call two minutes after the previous attempt returns at once. The timestamp is
        // recorded even if the attempt then fails, so a retry waits out the full 300 000 ms.
        if (pending || System.currentTimeMillis() - checked < 300_000L) return;
        pending = true;
        checked = System.currentTimeMillis();
        try {
            try {
                FirebaseApp existing = FirebaseApp.getInstance();
                // An existing default app set up for a different app ID is left alone, and no
                // token is requested.
                if (!existing.getOptions().getApplicationId()
                        .equals(server.getString("appId"))) {
                    pending = false;
                    return;
                }
            } catch (IllegalStateException ignored) {
                // No default app yet: create it from the server options.
                FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId(server.getString("appId"))
                        .setApiKey(server.getString("apiKey"))
                        .setGcmSenderId(server.getString("senderId"))
                        .setProjectId(server.getString("projectId")).build());
            }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // The callback can run on another thread, so the flag is cleared under the same
                // class lock.
                synchronized (Pro1Firebase.class) { pending = false; }
                MobileHub hub = MobileHub.get(context);
                // On failure, a Russian status text is stored under fcm_status in the hub's
                // preferences instead of a token.
                if (task.isSuccessful()) hub.token(task.getResult());
                else hub.prefs.edit()
                        .putString("fcm_status", "Firebase пока недоступен. Объявления "
                                + "проверяются в фоне.").apply();
            });
        } catch (Exception exception) {
            // A missing JSON key or an initialisation error clears pending and passes the
            // exception to the caller.
            pending = false;
            throw exception;
        }
    }
}
