// Stand-in for the VoIP service's client device. The VoIP service is a host that is not rebuilt
// here; this plain device has no audio and no network, and VoipService drives it in-process.
package voipservice;

public class VoipDevice {

    public interface Listener {
        void onStartListening(VoipDevice device);
        void onStopListening(VoipDevice device);
        void onIncomingConnection(VoipDevice device, VoipConnection connection);
    }

    private final String capabilityToken;
    private final Listener listener;
    private boolean listening;

    public VoipDevice(String capabilityToken, Listener listener) {
        this.capabilityToken = capabilityToken;
        this.listener = listener;
    }

    public String getCapabilityToken() {
        return capabilityToken;
    }

    public boolean isListening() {
        return listening;
    }

    /** Registers with the service; onStartListening follows on the main looper. */
    public void listen() {
        VoipService.register(this);
        VoipService.post(new Runnable() {
            public void run() {
                if (!VoipService.listeningDevices().contains(VoipDevice.this)) {
                    return;
                }
                listening = true;
                listener.onStartListening(VoipDevice.this);
            }
        });
    }

    /** Stops listening at once; onStopListening follows on the main looper. */
    public void release() {
        listening = false;
        VoipService.unregister(this);
        VoipService.post(new Runnable() {
            public void run() {
                listener.onStopListening(VoipDevice.this);
            }
        });
    }

    void incoming(final VoipConnection connection) {
        VoipService.post(new Runnable() {
            public void run() {
                listener.onIncomingConnection(VoipDevice.this, connection);
            }
        });
    }
}
