package com.ixvoza.v10.system.media;

/**
 * Listener a game hands to MediaPlayer.setMediaPlayerListener. MediaPlayer reports nothing to it
 * yet, so it declares no callbacks.
 */
public interface MediaPlayerListener {
}
