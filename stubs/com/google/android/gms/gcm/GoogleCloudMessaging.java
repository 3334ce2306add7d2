// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm, not served): only
// the scope constant that registration passes to InstanceID.getToken. See GcmStandIn.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
