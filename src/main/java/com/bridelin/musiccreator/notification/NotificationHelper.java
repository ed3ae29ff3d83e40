package com.bridelin.musiccreator.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_welcome;

public class NotificationHelper {

    public void postNotification(String title, String msg, Context c) {
        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification manager object.
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationChannel = new NotificationChannel("default", "Sound Upgrades",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // The channel id "default" must match the id given to the builder below, or the
            // notification is not shown on Oreo and later. Creating an existing channel again does
            // not duplicate it.
            notificationChannel.setDescription("Rhytms and Instruments upgrades");
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Set up the notification content intent to launch the app when clicked
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(c,"default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(soundUri);
        // TaskStackBuilder builds the parent back stack, so pressing back from the welcome screen
        // follows the declared hierarchy instead of leaving the app.
        Intent notificationIntent = new Intent(c, Activity_mc_ui_welcome.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // each time. Targeting API 31 and later requires a mutability flag.
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        notiBuilder.setContentIntent(notificationPendingIntent);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(0, notiBuilder.build());
    }
}
