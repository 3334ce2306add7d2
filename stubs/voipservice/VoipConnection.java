// Stand-in for a connection of the VoIP service. The VoIP service is a host that is not rebuilt
// here; a connection carries no audio, it only moves through its states.
package voipservice;

public class VoipConnection {

    public enum State { PENDING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnected(VoipConnection connection);
        void onDisconnected(VoipConnection connection);
    }

    private State state = State.PENDING;
    private Listener listener;

    /** Accepts a pending connection; onConnected follows on the main looper. */
    public void accept(Listener listener) {
        this.listener = listener;
        if (state != State.PENDING) {
            return;
        }
        state = State.CONNECTED;
        VoipService.post(new Runnable() {
            public void run() {
                if (state == State.CONNECTED) {
                    VoipConnection.this.listener.onConnected(VoipConnection.this);
                }
            }
        });
    }

    /** Ends the connection from either side; onDisconnected follows on the main looper. */
    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        VoipService.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onDisconnected(VoipConnection.this);
                }
            }
        });
    }
}
