/*
 * Drives the app's Firebase messaging service directly under Robolectric with hand-built
 * RemoteMessage bundles, then reads what the shadow NotificationManager recorded. A message
 * carrying notification title and body keys must post a notification on the "default" channel
 * whose tap opens the package's launch activity, while a data-only message must post nothing.
 */
package com.bridelin.musiccreator.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void pushMessagePostsNotificationThatOpensLauncher() {
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "Music Creator");
        message.putString("gcm.notification.body", "New rhythms");

        // The gcm.notification.* keys are what make the RemoteMessage carry a notification
        // payload; onMessageReceived is called straight on a service built by Robolectric, with no
        // broadcast delivering the message.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Music Creator", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New rhythms", notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the last saved intent is compared, so a pending intent built from a back stack of
        // several intents still passes as long as its top is the launcher.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(launcher.getComponent(), opened[opened.length - 1].getComponent());
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        Bundle message = new Bundle();
        message.putString("rhythm", "42");

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        // Id 0 is where the first test finds the posted notification, so null there means the
        // data-only message posted nothing.
        assertNull(shadowOf(notificationManager).getNotification(0));
    }
}
