/*
 * Receives Firebase Cloud Messaging callbacks and only logs them under the tag "WindowFCM": each
 * incoming message's data map and each new registration token.
 */
package com.lanmeno.windowtube.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class WindowFCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("WindowFCM", "onMessageReceived: " + remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("WindowFCM", "onNewToken: " + token);
    }
}
