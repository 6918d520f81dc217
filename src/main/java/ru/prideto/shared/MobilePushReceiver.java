/*
 * Wakes the hub when a broadcast carries a campaign id made of one to ten digits with no leading
 * zero, and the id itself is not passed on.
 */
package ru.prideto.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MobilePushReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("pro1_campaign_id");
        if (id != null && id.matches("[1-9][0-9]{0,9}")) MobileHub.get(context).wake();
    }
}
