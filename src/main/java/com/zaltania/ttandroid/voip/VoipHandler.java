/*
 * Keeps one VoIP device and at most one live connection for the whole process, going online with a
 * cached or freshly fetched capability token. goOnline resolves the token and startListening
 * replaces any earlier device with a new one. The two listener fields then log each event, accept
 * incoming connections, switch the audio mode and send local broadcasts. Every caller shares
 * Device, Connection and Context through the singleton. The listeners read Context when an event
 * fires, so they use whichever Context sharedInstance was given last.
 */
package com.zaltania.ttandroid.voip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;

import voipservice.VoipConnection;
import voipservice.VoipDevice;

/**
 * Process-wide holder for the VoIP device. It listens with the user's capability token, accepts
 * the incoming connection of a call and tells the call screens through the local broadcasts
 * "voipDidStartListening" and "voipDidConnect".
 */
public class VoipHandler {
    private static VoipHandler voipHandler;
    public Context Context;

    private VoipDevice Device;
    private VoipConnection Connection;

    /**
     * Same singleton pattern as SessionManager: Context is replaced on every call.
     */
    public static synchronized VoipHandler sharedInstance(Context context) {
        if (voipHandler == null) {
            voipHandler = new VoipHandler();
        }

        voipHandler.Context = context;

        return voipHandler;
    }

    /**
     * The token cached under "capabilityToken" in the "settings" preferences is used when present
     * (logout removes it); otherwise one is fetched from the server and cached first.
     */
    public void goOnline() {
        // The preferences object is final so the callback below can store the fetched token in it.
        final SharedPreferences preferences = this.Context.getSharedPreferences("settings", this.Context.MODE_PRIVATE);
        String token = preferences.getString("capabilityToken", null);

        // With a cached token no request is made at all; the device listens with that token
        // directly.
        if (token != null) {
            startListening(token);
            return;
        }

        LogManager.sharedInstance(this.Context).logInfo("started getting capability token");

        Ion.with(this.Context)
                .load(HelperMethods.API_BASE(Context) + "getCapabilityToken")
                .setHeader("Cookie", HelperMethods.loadCookies(this.Context))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // There are three outcomes. A transport error goes to
                        // HelperMethods.handleException. A non-200 status is only logged and
                        // leaves any current device as it was. A 200 stores the token before
                        // listening, so a later goOnline skips the request.
                        if (e == null) {
                            if (result.getHeaders().code() == 200) {
                                LogManager.sharedInstance(Context).logInfo("finished getting capability token");
                                String token = result.getResult().get("token").getAsString();
                                // commit writes synchronously, so the token is stored before
                                // startListening runs.
                                preferences.edit().putString("capabilityToken", token).commit();
                                startListening(token);
                            } else {
                                LogManager.sharedInstance(Context).logError("finished getting capability token with bad code: " + result.getHeaders().code());
                            }
                        } else {
                            HelperMethods.handleException(Context.getApplicationContext(), e);
                        }
                    }
                });
    }

    private void startListening(String token) {
        // The old device is released before it is replaced, so at most one device from this
        // handler is listening.
        if (Device != null) {
            Device.release();
        }
        Device = new VoipDevice(token, deviceListener);
        Device.listen();
    }

    public boolean isOnline() {
        // False before the first device exists and again after goOffline has cleared it.
        return Device != null && Device.isListening();
    }

    public void hangupCall() {
        if (Connection != null) {
            LogManager.sharedInstance(this.Context).logInfo("voip hangup");
            Connection.disconnect();
            // Clearing the field here means that when this connection's onDisconnected arrives,
            // Connection is already null, and the audio mode is set back to normal.
            Connection = null;
        }
    }

    public void goOffline() {
        // Hanging up first also clears Connection, so after goOffline neither field refers to a
        // live object.
        hangupCall();
        if (Device != null) {
            Device.release();
            Device = null;
        }
    }

    /**
     * Switches the system speakerphone through AudioManager rather than through the connection, so
     * it takes effect with or without a call.
     */
    public void changeSpeakerStatus(boolean on) {
        ((AudioManager) this.Context.getSystemService(this.Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
    }

    /**
     * This listener and the connection listener are fields, so every device and connection created
     * here reports to the same handler and its shared fields.
     */
    VoipDevice.Listener deviceListener = new VoipDevice.Listener() {
        @Override
        public void onStartListening(VoipDevice device) {
            LogManager.sharedInstance(Context).logInfo("voip started listening");
            LocalBroadcastManager.getInstance(Context).sendBroadcast(new Intent("voipDidStartListening"));
        }

        @Override
        public void onStopListening(VoipDevice device) {
            LogManager.sharedInstance(Context).logInfo("voip stopped listening");
        }

        // A leftover connection is dropped; the new one is accepted at once.
        @Override
        public void onIncomingConnection(VoipDevice device, VoipConnection connection) {
            LogManager.sharedInstance(Context).logInfo("voip incoming connection");
            hangupCall();
            Connection = connection;
            connection.accept(connectionListener);
        }
    };

    VoipConnection.Listener connectionListener = new VoipConnection.Listener() {
        @Override
        public void onConnected(VoipConnection connection) {
            // The communication audio mode is set once the connection is up, and before the
            // broadcast tells the call screen.
            LogManager.sharedInstance(Context).logInfo("voip connected");
            ((AudioManager) Context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
            LocalBroadcastManager.getInstance(Context).sendBroadcast(new Intent("voipDidConnect"));
        }

        @Override
        public void onDisconnected(VoipConnection connection) {
            LogManager.sharedInstance(Context).logInfo("voip disconnected");
            // Only the current connection clears the field. If a replaced connection reports late,
            // Connection already holds the newer call, and neither the field nor the audio mode is
            // touched.
            if (Connection == connection) {
                Connection = null;
            }
            // Audio goes back to MODE_NORMAL only when no call is left. That includes the case
            // where hangupCall already cleared the field.
            if (Connection == null) {
                ((AudioManager) Context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            }
        }
    };
}
