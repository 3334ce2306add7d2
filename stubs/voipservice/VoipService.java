// Stand-in for the VoIP service's side, in-process. The VoIP service is a host that is not rebuilt
// here; a test or run uses this class to hand a listening device an incoming connection and to
// hang up as the other party.
package voipservice;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VoipService {

    private static final List<VoipDevice> devices = new ArrayList<>();

    /** Every report to a listener arrives on the main looper. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static synchronized void register(VoipDevice device) {
        devices.add(device);
    }

    static synchronized void unregister(VoipDevice device) {
        devices.remove(device);
    }

    /** Devices that have been told to listen and not released yet. */
    public static synchronized List<VoipDevice> listeningDevices() {
        return new ArrayList<>(devices);
    }

    /** Hands the device an incoming connection; its listener hears of it on the main looper. */
    public static VoipConnection connectIncoming(VoipDevice device) {
        VoipConnection connection = new VoipConnection();
        device.incoming(connection);
        return connection;
    }

    /** The same, for the listening device holding this capability token; null when there is none. */
    public static synchronized VoipConnection connectIncoming(String capabilityToken) {
        for (VoipDevice device : devices) {
            if (device.getCapabilityToken().equals(capabilityToken)) {
                return connectIncoming(device);
            }
        }
        return null;
    }

    /** The other party hangs up. */
    public static void disconnectRemote(VoipConnection connection) {
        connection.disconnect();
    }
}
