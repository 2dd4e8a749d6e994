/*
 * Exposes one process-wide gateway whose server operations are native methods, and runs
 * PluginLoader's loadPonyNetCore when the class is first initialized. Creating the single instance
 * hands it to nativeCreate. The private onLoadToken and onTokenExpired methods have no caller in
 * this class. Most request methods return nothing and take a ResponseCallback, whose type argument
 * decides how the response string is parsed. getCosUrl is the only request here that returns its
 * value directly. A LoadTokenCallback set by the app receives a request id, and a token for that
 * id goes back through onTokenLoaded.
 */
package com.galdanix.runtime.api;

import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PluginLoader;

public class API {
    static {
        // Runs once at class initialization, before the constructor's nativeCreate call. Native
        // methods need their library loaded before first use, or the JVM throws
        // UnsatisfiedLinkError.
        PluginLoader.getInstance().loadPonyNetCore();
    }

    /**
     * Lazily created singleton, guarded by the class lock that getInstance holds.
     */
    private static API instance;
    /**
     * Null until setLoadTokenCallback is called, and read by onLoadToken on whatever thread
     * invokes it, with no synchronization.
     */
    private LoadTokenCallback loadTokenCallback;

    private API() {
        // The long that nativeCreate returns is discarded, so the instance keeps no handle of its
        // own.
        nativeCreate(this);
    }

    /**
     * Being synchronized means concurrent first calls construct the instance, and so run
     * nativeCreate, exactly once.
     */
    public static synchronized API getInstance() {
        if (instance == null) {
            instance = new API();
        }
        return instance;
    }

    /**
     * Replaces any earlier callback; passing null makes onLoadToken return false.
     */
    public void setLoadTokenCallback(LoadTokenCallback loadTokenCallback) {
        this.loadTokenCallback = loadTokenCallback;
    }

    /**
     * Forwards the value to the registered callback as its requestId and returns true, or returns
     * false when none is set. That id pairs with the requestId parameter of onTokenLoaded, which
     * carries a token string back with it.
     */
    private boolean onLoadToken(long token) {
        if (loadTokenCallback != null) {
            loadTokenCallback.onLoadToken(token);
            return true;
        }
        return false;
    }

    /**
     * Clears the stored cookie by writing an empty string to the user_cookie key of the user_info
     * store, rather than by removing the key.
     */
    private void onTokenExpired() {
        MMKVUtils.MMKVWithName("user_info").encode("user_cookie", "");
    }


    /**
     * Implemented by the app to supply a token; it is answered through onTokenLoaded using the
     * same requestId.
     */
    public interface LoadTokenCallback {
        void onLoadToken(long requestId);
    }

    /**
     * Static, yet it receives the instance; it is called only from the private constructor.
     */
    private static native long nativeCreate(API api);

    public native void onTokenLoaded(String token, long requestId);

    /**
     * Takes connection and device settings, and neither returns a value nor takes a callback.
     */
    public native void init(String DEFAULT_URL, int deviceType, String clientVersionCode, String COS_IDENTITY_ID, String deviceName);

    /**
     * Synchronous: returns the URL string directly instead of through a callback.
     */
    public native String getCosUrl(String fileUri);

    /**
     * The callback's type argument decides the parsed result, and a ResponseCallback<String>
     * receives the raw response text.
     */
    public native void signIn(String username, String password, int captchaId, String captchaCode, String directoryName, String version, ResponseCallback<?> callback);

    public native void signInByAuthCode(String authCode, ResponseCallback<?> callback);

    public native void generateAuthCode(ResponseCallback<?> callback);

    public native void loadHotSearchWordList(ResponseCallback<?> callback);

    public native void loadKeyThemeList(ResponseCallback<?> callback);

    public native void loadGameCenterCategory(int contentType, ResponseCallback<?> callback);

    public native void loadGameCenterType(int channelId, ResponseCallback<?> callback);

    public native void loadGameShareList(int page, int pageSize, ResponseCallback<?> callback);

    public native void loadShareGameInfo(String shareId, ResponseCallback<?> callback);

    public native void loadConfigurationInfo(String key, ResponseCallback<?> callback);

    public native void loadGameList(String gameName, String languageId, String regionId, int page, int pageSize, int netplayType, boolean sort, ResponseCallback<?> callback);

    public native void loadPartitionGameInfos(int channelId, int page, int pageSize, boolean sort, ResponseCallback<?> callback);

    public native void loadCategoryGameInfo(String gameType, ResponseCallback<?> callback);

    public native void loadTencentQCloudTokenInfo(ResponseCallback<?> callback);

    public native void loadGameSearchList(String gameName, String languageId, String regionId, String platformId, int page, int pageSize, boolean sort, ResponseCallback<?> callback);

    public native void loadGameInfo(String gameId, ResponseCallback<?> callback);

    public native void checkUpdate(ResponseCallback<?> callback);

    public native void loadShareGoldfingerList(int page, int pageSize, String userId, String gameId, ResponseCallback<?> callback);

    public native void shareGoldfinger(String content, String jsonStr, String gameName, String gameVersion, String userId, ResponseCallback<?> callback);

    public native void commentGame(String content, String gameId, String gamePId, String topicId, String topicType, ResponseCallback<?> callback);

    public native void checkStateShare(long fileId, ResponseCallback<?> callback);

    public native void isCollect(String gameId, ResponseCallback<?> callback);

    public native void collectGame(String gameId, int type, ResponseCallback<?> callback);

    public native void userCollections(int type, int pageSize, ResponseCallback<?> callback);

    public native void shareGame(String name, String gameId, String title, String gameDesc, String coverUrl, String downloadUrl, String shortUrl, String videoId, String version, String size, String statusId, String language, String region, String[] labels, String[] tags, ResponseCallback<?> callback);

    public native void loadGameCommentList(int page, int pageSize, String gameId, ResponseCallback<?> callback);

    public native void commentOnCommentList(int commentId, int pageSize, String title, ResponseCallback<?> callback);

    public native void addGameHotCount(String gameId, ResponseCallback<?> callback);

    public native void userFeedback(String type, String description, String phone, String qq, String[] imageUrls, ResponseCallback<?> callback);

    /**
     * Takes no callback, so callers get no completion signal.
     */
    public native void cleanCache();

    public native void checkCanUpdateInfo(ResponseCallback<?> callback);

    public native void userBindingOpenId(String openId, String nickName, int state, String headerPortrait, int loginType, ResponseCallback<?> callback);

    public native void userInfo(String userId, ResponseCallback<?> callback);

    public native void updateUserInfo(String headerPortrait, String name, String mail, String nickName, ResponseCallback<?> callback);

    public native void refreshToken(String REFRESH_TOKEN, ResponseCallback<?> callback);

    public native void getStates(ResponseCallback<?> callback);

    public native void saveState(String mark, String gameId, String coverUrl, String gameName, String content, long saveSize, String version, String language, String region, int isLocal, ResponseCallback<?> callback);

    public native void getShareStateList(String userId, int page, int pageSize, String sort, ResponseCallback<?> callback);

    public native void getRewardList(ResponseCallback<?> callback);

    public native void placeAlipayOrder(long productId, int payType, ResponseCallback<?> callback);

    public native void placeWechatOrder(long productId, int payType, ResponseCallback<?> callback);

    public native void getOrderInfo(long UTNO, ResponseCallback<?> callback);

    public native void deleteState(String fileId, ResponseCallback<?> callback);

    @Deprecated
    public native void roomAddress(ResponseCallback<?> callback);

    @Deprecated
    public native void darkRoomInfo(ResponseCallback<?> callback);

    public native void netPlayGameFilter(int page, int pageSize, String gameName, String userName, int type, int sort, ResponseCallback<?> callback);

    public native void getProduct(int productId, ResponseCallback<?> callback);

    public native void loadPopularizeGameList(ResponseCallback<?> callback);

    public native void loadPopularizeGameDetail(int id, ResponseCallback<?> callback);

    @Deprecated
    public native void addCommentReadCount(String[] netplayNoArray, ResponseCallback<?> callback);

    @Deprecated
    public native void addPopularizeGameCount(int id, int type, ResponseCallback<?> callback);

    public native void addAccusationInfo(String content, String objectId, String userId, ResponseCallback<?> callback);

    public native void commentShareState(String content, int fileId, String stateId, ResponseCallback<?> callback);

    public native void shareState(String summary, String objectId, String content, long size, String fileId, String name, String coverUrl, String version, int type, String region, ResponseCallback<?> callback);

}
