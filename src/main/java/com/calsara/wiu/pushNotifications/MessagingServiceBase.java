/*
 * Base Firebase service that reduces each RemoteMessage to its data map and message id for
 * processMessage. Token refreshes go to onNewTokenReceived, which does nothing unless a subclass
 * overrides it.
 */
package com.calsara.wiu.pushNotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Hands Firebase's messages on as their data and id, and new tokens to onNewTokenReceived.
 */
public abstract class MessagingServiceBase extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        processMessage(message.getData(), message.getMessageId());
    }

    @Override
    public void onNewToken(String token) {
        onNewTokenReceived(token);
    }

    public void onNewTokenReceived(String token) {
    }

    protected abstract void processMessage(Map<String, String> data, String id);
}
