// Stand-in for Google Cloud Messaging's InstanceID (play-services-gcm, not served): hands out the
// app's push registration token, no network. Like GCM's, getToken is for a background thread and
// refuses the main thread (MAIN_THREAD); it fails with SERVICE_NOT_AVAILABLE while GcmStandIn says
// the service is unavailable. See com.google.android.gms.gcm.GcmStandIn.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmStandIn;

import java.io.IOException;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (!GcmStandIn.isServiceAvailable()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // Extras are ignored and the token is built from package, sender and scope, unlike GCM,
        // whose tokens came from its servers.
        return context.getPackageName() + ":" + authorizedEntity + ":" + scope;
    }
}
