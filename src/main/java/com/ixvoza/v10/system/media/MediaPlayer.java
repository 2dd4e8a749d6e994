/*
 * Declares a Canvas subclass with state codes and calls for loading, playing, pausing, positioning
 * and sizing media; as shown, no call changes the object, and every query, including getState,
 * returns 0, which equals NO_DATA.
 */
package com.ixvoza.v10.system.media;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MediaPlayer extends Canvas {
	public static final int NO_DATA = 0x00000000;
	public static final int READY = 0x00000001;
	public static final int PLAYING = 0x00000002;
	public static final int PAUSED = 0x00000003;
	/**
	 * ERROR uses bit 16, apart from the values 0 to 3 that the other states use.
	 */
	public static final int ERROR = 0x00010000;
	public MediaPlayer(String imageFile) throws IOException{

	}

	public MediaPlayer(byte[] imageData){
	}

	public void setMediaData(String imageFile) throws IOException {

	}

	public void setMediaData(byte[] imageData) {
	}

	public int getState() {
		return 0;
	}

	public void play() {

	}

	public void play(boolean repeat) {

	}

	public void stop() {

	}

	public void pause() {

	}

	public void resume() {

	}

	public void setMediaPlayerListener(MediaPlayerListener listener) {

	}

	public void setContentPos(int x, int y) {
	}

	public int getMediaHeight() {
		return 0;
	}

	public int getMediaWidth() {
		return 0;
	}

	@Override
	protected void hideNotify() {
	}

	@Override
	protected void showNotify() {
	}

	@Override
	protected void paint(Graphics g) {

	}
	/**
	 * Overrides the Canvas size queries, so width and height both report 0.
	 */
	@Override
	public int getWidth() {
		return 0;
	}
	@Override
	public int getHeight() {
		return 0;
	}

}
