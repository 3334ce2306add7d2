/*
 * Logs each push's data bundle and then turns the push into an app-wide local broadcast.
 */
package com.zaltania.ttandroid.global;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * The app's push listener, declared in the manifest for com.google.android.c2dm.intent.RECEIVE.
 * Pushes tell the user a contact was received, so each one is announced with the local broadcast
 * "pushDidRecieveContactPushNotification", on which HomeActivity refreshes its contacts badge.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        LogManager.sharedInstance(getApplicationContext()).logInfo("received push notification: " + data.toString());
        // The Intent has no extras, so receivers learn only that a push arrived, not what it
        // contained.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pushDidRecieveContactPushNotification"));
    }
}
