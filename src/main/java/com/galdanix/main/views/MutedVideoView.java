package com.galdanix.main.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that plays without sound and leaves the audio focus to other apps, for background
 * videos.
 */
public class MutedVideoView extends VideoView {

    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    public MutedVideoView(Context context) {
        super(context);
        init();
    }

    public MutedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MutedVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without this, starting the video would pause music playing in another app.
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        super.setOnPreparedListener(mp -> {
            mp.setVolume(0f, 0f);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        });
    }

    /**
     * The listener runs after the player has been muted.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }
}
