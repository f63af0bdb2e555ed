/*
 * Keeps at most one MediaPlayer in a static field. play stops and releases any previous player
 * before starting a new one. stop releases the player and clears the field, so isPlaying reads
 * false afterwards.
 */
package com.calratra.xupo_android_app.home;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.io.IOException;

import timber.log.Timber;

/**
 * Plays the phone's alarm sound, looping on the alarm stream until stopped.
 */
public class AlarmPlayer {

    /**
     * The playing alarm, null while none plays.
     */
    private static MediaPlayer current;

    static void play(Context context) {
        // Stopping first means a second play restarts the sound instead of layering two players.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.setLooping(true);
            player.prepare();
            player.start();
            // Stored only once start succeeds; on failure the player is released and current stays
            // null, since stop cleared it above.
            current = player;
        } catch (IOException | IllegalArgumentException e) {
            Timber.e("home.AlarmPlayer: Alarm could not be played, Error: " + e.getMessage());
            player.release();
        }
    }

    public static boolean isPlaying() {
        return current != null && current.isPlaying();
    }

    public static void stop() {
        if (current != null) {
            current.stop();
            current.release();
            current = null;
        }
    }

    public static MediaPlayer getCurrent() {
        return current;
    }
}
