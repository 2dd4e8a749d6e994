package com.ixvoza.v10.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Represents the Player, in order to play sound.
 * The wrapper class for a player
 */
public class Sound{

	/**
	 * Construct an instance of Sound, 
	 * given the sound data from reading a file.
	 * @param soundData the sound data from reading a file
	 */
	public Sound(byte[] soundData) throws IOException{
		// Rejecting null here gives the error a message that names the cause, before the stream is
		// built.
		if(soundData == null) throw new NullPointerException("sound data is null!");
		try{
			this.player = Manager.createPlayer(new ByteArrayInputStream(soundData),"audio/xmf");
		}catch(MediaException me){
			throw new IOException(me.getMessage());
		}
		try{
			player.realize();
		}catch(MediaException me){
			// A realize failure is only printed, so the Sound is still built, holding a player
			// that may not be realized.
			me.printStackTrace();
		}
	}

	Player getPlayer(){
		return player;
	}
	
	private Player player;

}
