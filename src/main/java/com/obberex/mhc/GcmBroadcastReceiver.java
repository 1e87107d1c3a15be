/*
 * Defines a receiver for push broadcasts together with a helper that posts a notification. The
 * notification title embeds the pending count, the expanded text is the message, and the default
 * notification sound plays. Tapping it opens LoginActivity with "from_notification" set to "yes",
 * on a back stack built from MenuItemListActivity's parent chain. The helper reads mContext, which
 * must be set before it runs.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

/**
 * Broadcast receiver for push messages; it currently ignores the broadcasts it receives.
 */

public class GcmBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = "GcmBroadcastReceiver";
    /**
     * With one fixed ID, each new notification replaces the one already shown instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    Context mContext;
 

    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {
    }

    private void sendNotification(String mhcNotificationsCount, String msg) {
    	
    	Log.i(TAG, "Creating Notification for Client - UnreadCount:"+mhcNotificationsCount+" Message:"+msg);
    	
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
        .setSmallIcon(R.drawable.ic_stat_gcm)
        .setContentTitle(mhcNotificationsCount + " MHC Notification(s) Pending")
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText(msg);

    	mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

	    Intent resultIntent = new Intent(mContext, LoginActivity.class);
	    resultIntent.putExtra("from_notification", "yes");
		
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
	    stackBuilder.addParentStack(MenuItemListActivity.class);
	    stackBuilder.addNextIntent(resultIntent);
	    // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and updates its extras
	    // each time.
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	    mBuilder.setContentIntent(resultPendingIntent);
	    
	    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    
    }
}
