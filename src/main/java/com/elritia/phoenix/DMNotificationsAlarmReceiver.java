package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that DMNotifications sets and shows their notification: through the running
 * DMNotifications that DCCore holds, or through a new one when the game is not running.
 */
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        DCCore core = DCCore.getInstance();
        DMNotifications notifications = core != null ? core.getNotifications() : null;

        if (notifications == null)
        {
            notifications = new DMNotifications(context);
        }

        notifications.showNotificationNow(intent.getStringExtra(DMNotifications.IDENTIFIER_KEY),
                                          intent.getStringExtra(DMNotifications.BODY_KEY),
                                          intent.getStringExtra(DMNotifications.USER_DATA_KEY),
                                          false);
    }
}
