/*
 * Singleton that plays one raw sound at a time through a single MediaPlayer and fades it out with
 * steps posted to the main thread's Handler. playWithRes always stops the previous sound first.
 * stop both releases the player and cancels pending fade steps, so a fade never touches a released
 * player.
 */
package com.zaltania.ttandroid.global;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.zaltania.ttandroid.R;

/**
 * Process-wide player for the raw sounds. One sound plays at a time: starting a sound, stop() and
 * the end of a fade release the current player.
 */
public class AudioHandler {
    private static AudioHandler audioHandler;
    /**
     * Whichever context was passed last; playWithRes creates players with it.
     */
    public Context Context;

    private MediaPlayer player;
    private float volume;
    private float fadeStepVolume;
    private Handler fadeHandler;

    /**
     * Same singleton pattern as SessionManager: Context is replaced on every call.
     */
    public static synchronized AudioHandler sharedInstance(Context context) {
        if (audioHandler == null) {
            audioHandler = new AudioHandler();
            // Bound to the main looper, so fade steps run on the main thread whichever thread
            // calls first.
            audioHandler.fadeHandler = new Handler(Looper.getMainLooper());
        }

        audioHandler.Context = context;

        return audioHandler;
    }

    public void playClick() {
        this.playWithRes(R.raw.click);
    }

    public void playWithRes(int res) {
        this.playWithRes(res, false, 1.0f);
    }

    public void playWithRes(int res, boolean loop, float volume) {
        this.stop();

        // MediaPlayer.create gives null when the sound can't be prepared; then nothing plays.
        this.player = MediaPlayer.create(this.Context, res);
        if (this.player == null) {
            return;
        }
        this.volume = volume;
        this.player.setLooping(loop);
        this.player.setVolume(volume, volume);
        this.player.start();
    }

    public void stop() {
        this.fadeHandler.removeCallbacks(this.fadeStep);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Lowers the volume to nothing in ten steps over one second, then stops.
     */
    public void fadeOut() {
        // The step comes from the current volume, so a second fadeOut in the middle of a fade
        // takes a tenth of what is left; a volume of 0.5 gives steps of 0.05.
        this.fadeStepVolume = this.volume / 10;
        this.fadeHandler.removeCallbacks(this.fadeStep);
        this.fadeHandler.post(this.fadeStep);
    }

    Runnable fadeStep = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            volume -= fadeStepVolume;
            // A small threshold absorbs float rounding, since 1.0 minus ten steps of 0.1 lands
            // near zero but not exactly on it; a volume already at 0 stops on the first step.
            if (volume <= 0.001f) {
                stop();
                return;
            }
            player.setVolume(volume, volume);
            fadeHandler.postDelayed(this, 100);
        }
    };
}
