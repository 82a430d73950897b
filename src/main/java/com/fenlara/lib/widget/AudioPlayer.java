/*
 * Compound view that pairs a play/pause button with a status line and drives one MediaPlayer at a
 * time. load releases any earlier player and prepares the new source asynchronously. The button is
 * enabled once preparation finishes. onClick toggles between play and pause. stop releases the
 * player and resets the button, and the error paths call it too.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/** A play/pause button and a status text over a MediaPlayer. */
public class AudioPlayer extends LinearLayout implements View.OnClickListener {
    private final Button button;
    private final TextView status;
    private MediaPlayer mediaPlayer;

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setText("Play");
        // Disabled until a prepared player exists, so a tap cannot reach onClick while mediaPlayer
        // is null.
        button.setEnabled(false);
        button.setOnClickListener(this);
        addView(button);
        status = new TextView(context);
        addView(status);
    }

    /** Prepares the file or url asynchronously; the button plays it once it is ready. */
    public void load(String source, String caption) {
        // Releases any previous player first, so loading twice never keeps two players.
        stop();
        status.setText(caption);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                button.setEnabled(true);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                setTextStatus("Cannot play");
                // Returning true marks the error as handled, so the player does not also report
                // completion.
                return true;
            }
        });
        try {
            // The source may be a local path or a url, so a downloaded copy and a remote file load
            // the same way.
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            setTextStatus("Cannot load");
        }
    }

    /** Stops and releases the player: a later load starts over. */
    public void stop() {
        if (mediaPlayer != null) {
            // Calls on a released MediaPlayer throw IllegalStateException, so the reference is
            // cleared right after release.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        button.setEnabled(false);
        button.setText("Play");
    }

    public void setTextStatus(String text) {
        status.setText(text);
    }

    @Override
    public void onClick(View view) {
        // pause keeps the position, so the next tap resumes where playback stopped.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            button.setText("Play");
        } else {
            mediaPlayer.start();
            button.setText("Pause");
        }
    }
}
