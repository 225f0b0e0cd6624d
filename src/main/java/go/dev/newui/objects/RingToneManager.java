/*
 * Plays looping ring tones from app assets through one shared MediaPlayer. Each play method first
 * stops the current tone, then builds and prepares a new player. The isStop flag is cleared only
 * after start succeeds, so isPlaying reports whether a tone was started and not yet closed. A
 * failure anywhere is only logged.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import go.dev.newui.utility.AppUtil;

public class RingToneManager {
    private static final RingToneManager ourInstance = new RingToneManager();
    private static MediaPlayer mediaPlayer;
    private static boolean isStop = true;

    public static RingToneManager getInstance() {
        return ourInstance;
    }

    private RingToneManager() {
    }

    public void playCalling(Context context) {
        try {
            // A tone that still plays is stopped and released before the new player replaces it.
            closeRingtone();
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd("call.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, because the player keeps
            // its own reference.
            afd.close();
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            isStop = false;
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Same steps as playCalling, with a different asset.
     */
    public void playCallWaiting(Context context) {
        try {
            closeRingtone();
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd("call_waiting.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            isStop = false;
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Reads the flag rather than asking the player.
     */
    public boolean isPlaying() {
        return !isStop;
    }

    public void closeRingtone() {
        // Runs only while the flag says playing, so a second call does nothing; the field keeps
        // pointing at the released player until the next play replaces it.
        if (mediaPlayer != null && !isStop) {
            mediaPlayer.stop();
            mediaPlayer.release();
            isStop = true;
        }
    }
}
