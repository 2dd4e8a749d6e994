package com.galdanix.runtime.netplay.gamecenter;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IReload;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IChatMessageCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IExitRoomCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IGameLaunchCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IOperationResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IPlayerStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomNotifyMessageCallback;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PluginLoader;

import java.util.List;

/**
 * Game Center Room operations handler
 * Provides lifecycle management and event listening for room operations
 */
public final class GameCenterRoomHandler extends IGameCenterRoomHandler.Stub implements IReload {
    static {
        // Loads the native library when the class initializes, which Class.forName in
        // GameCenterHandler.getOrCreate(String) also causes. Every method below is native and
        // needs it loaded first.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    @Keep
    private GameCenterRoomHandler() {
    }

    /**
     * Gets the current room information
     */
    @Override
    @Keep
    public native boolean getCurrentRoomInfo();

    /**
     * Reloads handler data
     */
    @Override
    @Keep
    public native void reload();

    /**
     * Sends a chat message
     */
    @Override
    @Keep
    public native void sendChatMessage(String message, IOperationResultCallback callback);

    /**
     * Gets the list of chat messages
     */
    @Override
    @Keep
    public native List<ChatMessage> getChatMessages();

    /**
     * Gets the current room instance
     */
    @Override
    @Keep
    public native NPRoom getNpRoom();

    /**
     * Checks the ready state
     */
    @Override
    @Keep
    public native boolean isReady();

    /**
     * Silences a player
     */
    @Override
    public native void silencePlayer(int playerId, IOperationResultCallback callback);

    /**
     * Starts the game
     */
    @Override
    @Keep
    public native void startGame(IOperationResultCallback callback);

    /**
     * Invites a player
     */
    @Override
    public native void invitePlayer(int playerId, IOperationResultCallback callback);

    /**
     * Exits the room
     */
    @Override
    @Keep
    public native boolean exit(IOperationResultCallback callback);

    /**
     * Kicks out a player
     */
    @Override
    @Keep
    public native void kickOutPlayer(int playerId, IOperationResultCallback callback);

    /**
     * Gets the player role in the room
     */
    @Override
    @Keep
    public native int getPlayerRole();

    /**
     * Updates the player role
     */
    @Override
    public native void updatePlayerRole(int role, IOperationResultCallback callback);

    /**
     * Marks the player as ready state
     */
    @Override
    @Keep
    public native void readyGame(IOperationResultCallback callback);

    /**
     * Gets the player ID
     */
    @Override
    @Keep
    public native int getPlayerId();

    /**
     * Checks if the player is a room owner
     */
    @Override
    @Keep
    public native boolean isRoomOwner();

    /**
     * Checks if the player is silenced
     */
    @Override
    public native boolean isSilenced();

    /**
     * Checks if the given player is silenced
     */
    @Override
    public native boolean isSilencedPlayer(int playerId);

    /**
     * Checks if the player is shut off
     */
    @Override
    @Keep
    public native boolean isShutPlayer(int playerId);

    /**
     * Adds a player shutoff
     */
    @Override
    @Keep
    public native void addShutPlayerId(int playerId);

    /**
     * Removes a player shutoff
     */
    @Override
    @Keep
    public native void removeShutPlayerId(int playerId);

    /**
     * Registers a game launch callback
     */
    @Override
    public void registerGameLaunchCallback(long handle, long callbackHandle, IGameLaunchCallback callback) {
        // Forwarded unchanged, so a null callback reaches native as null. The matching unregister
        // takes a single long, while register takes both handle and callbackHandle.
        nativeRegisterGameLaunchCallback(handle, callbackHandle, callback);
    }
    public native void nativeRegisterGameLaunchCallback(long handle, long callbackHandle, IGameLaunchCallback callback);
    /**
     * Unregisters a game launch callback
     */
    @Override
    @Keep
    public native void unregisterGameLaunchCallback(long callbackHandle);

    /**
     * Registers an exit room callback
     */
    @Override
    public void registerExitRoomCallback(long handle, long callbackHandle, IExitRoomCallback callback) {
        // Same pass-through as the other register methods. Nothing is checked in Java.
        nativeRegisterExitRoomCallback(handle, callbackHandle, callback);
    }
    public native void nativeRegisterExitRoomCallback(long handle, long callbackHandle, IExitRoomCallback callback);
    /**
     * Unregisters an exit room callback
     */
    @Override
    @Keep
    public native void unregisterExitRoomCallback(long callbackHandle);

    /**
     * Registers a room info update callback
     */
    @Override
    public void registerRoomInfoUpdateCallback(long handle, long callbackHandle, IRoomInfoUpdateCallback callback) {
        // Pass-through to native, with arguments unchanged.
        nativeRegisterRoomInfoUpdateCallback(handle, callbackHandle, callback);
    }
    public native void nativeRegisterRoomInfoUpdateCallback(long handle, long callbackHandle, IRoomInfoUpdateCallback callback);
    /**
     * Unregisters a room info update callback
     */
    @Override
    @Keep
    public native void unregisterRoomInfoUpdateCallback(long callbackHandle);

    /**
     * Registers a chat message callback
     */
    @Override
    public void registerChatMessageCallback(long handle, long callbackHandle, IChatMessageCallback callback) {
        // Pass-through to native. A null callback is not rejected here.
        nativeRegisterChatMessageCallback(handle, callbackHandle, callback);
    }
    public native void nativeRegisterChatMessageCallback(long handle, long callbackHandle, IChatMessageCallback callback);
    /**
     * Unregisters a chat message callback
     */
    @Override
    @Keep
    public native void unregisterChatMessageCallback(long callbackHandle);

    /**
     * Registers a room notify message callback
     */
    @Override
    public void registerRoomNotifyMessageCallback(long handle, long callbackHandle, IRoomNotifyMessageCallback callback) {
        // Pass-through to native, with arguments unchanged.
        nativeRegisterRoomNotifyMessageCallback(handle, callbackHandle, callback);
    }
    public native void nativeRegisterRoomNotifyMessageCallback(long handle, long callbackHandle, IRoomNotifyMessageCallback callback);
    /**
     * Unregisters a room notify message callback
     */
    @Override
    @Keep
    public native void unregisterRoomNotifyMessageCallback(long callbackHandle);

    /**
     * Registers a player status change callback
     */
    @Override
    public void registerPlayerStatusChangeCallback(long handle, long callbackHandle, IPlayerStatusChangeCallback callback) {
        // Pass-through to native, with arguments unchanged.
        nativeRegisterPlayerStatusChangeCallback(handle, callbackHandle, callback);
    }
    public native void nativeRegisterPlayerStatusChangeCallback(long handle, long callbackHandle, IPlayerStatusChangeCallback callback);
    /**
     * Unregisters a player status change callback
     */
    @Override
    @Keep
    public native void unregisterPlayerStatusChangeCallback(long callbackHandle);

    /**
     * Empty in Java and kept so a call by name finds it. It releases no room state on this side.
     */
    @Keep
    private void onDestroy() {
    }
}
