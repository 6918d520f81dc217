/*
 * Handles Firebase messaging callbacks: new tokens go to MobileHub, and a message wakes MobileHub
 * only when it carries a numeric pro1_campaign_id.
 */
package ru.prideto.lenta;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.prideto.shared.MobileHub;

public final class Pro1FirebaseService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        MobileHub.get(this).token(token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        String campaign = message.getData().get("pro1_campaign_id");
        // Accepts 1 to 10 digits with no leading zero: "42" wakes the hub, while "042" or an empty
        // value does not.
        if (campaign != null && campaign.matches("[1-9][0-9]{0,9}"))
            MobileHub.get(this).wake();
    }
}
