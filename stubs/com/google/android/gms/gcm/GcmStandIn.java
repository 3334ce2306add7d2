// Stand-in for Google Cloud Messaging (play-services-gcm), which is not served: the device side of
// the push service, in-process, no network. InstanceID hands out registration tokens while the
// service is available; a test or run delivers a push with deliverMessage, which starts the app's
// manifest-declared listener service (intent filter com.google.android.c2dm.intent.RECEIVE) the way
// GCM's receiver did.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public final class GcmStandIn {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static boolean serviceAvailable = true;

    private GcmStandIn() {
    }

    /** While unavailable, InstanceID.getToken fails with SERVICE_NOT_AVAILABLE, as GCM did offline. */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    public static boolean isServiceAvailable() {
        return serviceAvailable;
    }

    /**
     * Delivers a push message with the given data to the app of this context: the RECEIVE intent
     * (data as extras, plus "from") is addressed to the service that the app's manifest declares
     * for it, and started. Returns that intent, with its component set (null when the app declares
     * no such service); under Robolectric, which only records started services, a test runs it with
     * Robolectric.buildService(..., intent).create().startCommand(0, 1).
     */
    public static Intent deliverMessage(Context context, String from, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return null;
        }
        intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        intent.putExtras(data);
        intent.putExtra("from", from);
        context.startService(intent);
        return intent;
    }
}
