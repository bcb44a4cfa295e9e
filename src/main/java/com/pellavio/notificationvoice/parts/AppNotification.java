/*
 * Posts a persistent, silent notification that shows the service is active and opens MainActivity
 * when tapped. The constructor does all the work through create. destroy cancels the notification,
 * deletes its channel and drops the manager, so isCreated reports whether the notification is
 * currently up.
 */
package com.pellavio.notificationvoice.parts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.activities.MainActivity;

public class AppNotification {

    /**
     * A fixed id, so calling create again replaces the notification instead of adding a second
     * one.
     */
    private static final int NOTY_ID = 11;
    private static final String NOTY_CHANNEL_ID = "alert_voice_01";
    private Context context;
    private NotificationManager notificationManager = null;

    public AppNotification(Context context) {
        this.context = context;
        create();
    }


    private void create() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Uses request code 0. Recent Android versions require a mutability flag on PendingIntent,
        // and this one is immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


        // Notification channels exist only from Android O; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            // Low importance, with lights and vibration off, keeps the notification silent.
            NotificationChannel mChannel = new NotificationChannel(NOTY_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Ongoing with auto-cancel off means the user can neither swipe it away nor dismiss it by
        // tapping.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTY_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_working)
                .setContentText(context.getString(R.string.service_active))
                .setOngoing(true)
                .setAutoCancel(false)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setContentIntent(contentIntent);

        notificationManager.notify(NOTY_ID, notificationBuilder.build());
    }


    public void destroy() {
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, not just NOTY_ID.
            notificationManager.cancelAll();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel(NOTY_CHANNEL_ID);
            }
            // Clearing the manager makes a second destroy do nothing and makes isCreated return
            // false.
            notificationManager = null;
        }
    }

    public boolean isCreated() {
        return notificationManager != null;
    }
}
