/*
 * Receives Firebase Cloud Messaging push messages and, when a message carries a notification part,
 * posts its title and body as a system notification through NotificationHelper.
 */
package com.bridelin.musiccreator.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String mToken) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part and are dropped here.
        if (remoteMessage.getNotification() != null) {
            NotificationHelper notification = new NotificationHelper();
            notification.postNotification(
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(), this);
        }
    }

}
