package com.dalvovel.shop.bluetooth;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioUtils {

    /**
     * Plays the sound at the address once it is prepared; the player is released when the sound
     * ends or fails. A null or unusable address throws.
     */
    public static void playSound(String url) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(MediaPlayer::release);
        player.setOnErrorListener((mp, what, extra) -> {
            mp.release();
            return true;
        });
        player.prepareAsync();
    }
}
