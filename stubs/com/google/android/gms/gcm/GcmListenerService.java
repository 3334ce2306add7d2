// Stand-in for Google Cloud Messaging's GcmListenerService (play-services-gcm, not served): the
// base of the app's push listener. A RECEIVE intent started by GcmStandIn.deliverMessage is handed
// to onMessageReceived on a background thread, as GCM did, and the service then stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Only RECEIVE intents are handled, and each one goes to onMessageReceived, whereas GCM's
        // own service passed deleted-message notices to onDeletedMessages.
        if (intent != null && GcmStandIn.ACTION_RECEIVE.equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                    String from = data.getString("from");
                    data.remove("from");
                    onMessageReceived(from, data);
                    stopSelf(startId);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
