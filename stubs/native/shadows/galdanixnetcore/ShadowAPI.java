// Stand-in for the GaldaNixNetCore native library (API's natives), as a Robolectric shadow: each call is answered by the backend run in-process (NetCoreBackend, data in stubs/data/backend/), through ResponseCallback.onResponse with the entity JSON, or through its error path; getCosUrl maps storage keys to the cloud-storage stand-in's loopback http URLs (CosXmlService.objectUrl).
package shadows.galdanixnetcore;

import android.os.Handler;
import android.os.Looper;

import com.galdanix.main.entitys.AuthInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * How the stand-in behaves, as the Java side expects the library to:
 * <ul>
 * <li>Answers go to ResponseCallback.onResponse(body) (the callback posts to the main thread
 * itself). Errors go to the callback's private onResponseError(message), the path the Java side
 * leaves for the library; a null callback gets nothing. By default the answer is given on the
 * calling thread before the call returns (the app's code still sees it later, on the main looper);
 * {@link #setAnswerOnBackgroundThread} moves it to a worker thread like a network library.</li>
 * <li>The signed-in user is whoever the token belongs to. The token is asked for the way API
 * offers it (its private onLoadToken(requestId), answered by onTokenLoaded); when no
 * LoadTokenCallback is registered (the app registers none) it is read from the saved UserCookie
 * ("user_info"/"user_cookie"). A refused token (unknown or expired) makes the library call API's
 * private onTokenExpired, which clears the cookie, and the call fails with a message.</li>
 * <li>Arguments are read as the app's callers pass them where they differ from the native
 * parameter names (each method notes it).</li>
 * </ul>
 */
@Implements(API.class)
public class ShadowAPI {

    @RealObject
    private API real;

    private static final AtomicLong requestIds = new AtomicLong(1);
    private static final Map<Long, String> loadedTokens = new ConcurrentHashMap<>();
    private static volatile boolean answerOnBackground = false;
    private static ExecutorService worker;

    // ================================================================ natives

    @Implementation
    protected static long nativeCreate(API api) {
        return System.identityHashCode(api) & 0xffffffffL;
    }

    @Implementation
    protected void onTokenLoaded(String token, long requestId) {
        synchronized (loadedTokens) {
            loadedTokens.put(requestId, token == null ? "" : token);
            loadedTokens.notifyAll();
        }
    }

    /** Records the client's settings; the backend runs in-process, so the base URL is not contacted. */
    @Implementation
    protected void init(String DEFAULT_URL, int deviceType, String clientVersionCode, String COS_IDENTITY_ID, String deviceName) {
        NetCoreBackend.get().init(DEFAULT_URL, deviceType, clientVersionCode, COS_IDENTITY_ID, deviceName);
    }

    /**
     * A storage key ("catalogue/icons/x.png") becomes http://127.0.0.1:<port>/<bucket>/<key> of the
     * cloud-storage stand-in (CosXmlService.objectUrl), serving <root>/<bucket>/<key> (root =
     * cos.local.root or java.io.tmpdir, bucket = the COS identity
     * given to init). A URL on the app's placeholder hosts (*.example, e.g. the cloud-save paths
     * StateManager builds) is mapped the same way by its path; other URLs, URIs and existing local
     * files are returned unchanged.
     */
    @Implementation
    protected String getCosUrl(String fileUri) {
        return NetCoreBackend.get().cosUrl(fileUri);
    }

    /**
     * The one rule by which the native stand-ins (CURL, the downloader) reach the app's placeholder
     * hosts, as getCosUrl does: an http(s) URL on *.example is the cloud-storage stand-in's URL of
     * its path in the COS identity's bucket; any other URL is answered unchanged.
     */
    public static String placeholderHostUrl(String url) {
        return NetCoreBackend.get().placeholderHostUrl(url);
    }

    /**
     * LoginActivity passes (device id, platform open id, login type 2 WeChat / 3 QQ, nickname,
     * gender, avatar URL) where the parameters are named (username, password, captchaId,
     * captchaCode, directoryName, version). Answers a UserCookie.
     */
    @Implementation
    protected void signIn(String username, String password, int captchaId, String captchaCode, String directoryName,
                          String version, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.signIn(username, password, captchaId, captchaCode, directoryName, version));
    }

    @Implementation
    protected void signInByAuthCode(String authCode, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.signInByAuthCode(authCode));
    }

    @Implementation
    protected void generateAuthCode(ResponseCallback<?> callback) {
        answer(callback, NetCoreBackend::generateAuthCode);
    }

    @Implementation
    protected void loadHotSearchWordList(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.hotWords());
    }

    @Implementation
    protected void loadKeyThemeList(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.keyThemes());
    }

    @Implementation
    protected void loadGameCenterCategory(int contentType, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.lobbyList(contentType, "categories"));
    }

    @Implementation
    protected void loadGameCenterType(int channelId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.lobbyList(channelId, "types"));
    }

    /** The caller's own shared games (GameShareItem), newest first. */
    @Implementation
    protected void loadGameShareList(int page, int pageSize, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.sharedGames(c, page, pageSize));
    }

    /** GameShareListActivity passes the share's data id; answers a GameUploadBean. */
    @Implementation
    protected void loadShareGameInfo(String shareId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.sharedGameInfo(c, shareId));
    }

    @Implementation
    protected void loadConfigurationInfo(String key, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.configuration(key));
    }

    /**
     * GameListActivity passes (system, category, language, sort tab 0/5/1/3/2, page, pageSize,
     * refresh) where the parameters are named (gameName, languageId, regionId, page, pageSize,
     * netplayType, sort).
     */
    @Implementation
    protected void loadGameList(String gameName, String languageId, String regionId, int page, int pageSize,
                                int netplayType, boolean sort, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.gamesOfSystem(gameName, languageId, regionId, page, pageSize, netplayType));
    }

    /**
     * MainFragment and GameRecommendListActivity pass (page, pageSize, section 0 latest / 1 hot /
     * 2 most downloaded / 3 featured, refresh) where the parameters are named (channelId, page,
     * pageSize, sort).
     */
    @Implementation
    protected void loadPartitionGameInfos(int channelId, int page, int pageSize, boolean sort, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.partition(channelId, page, pageSize));
    }

    /** Callers pass a game's data id (GameListHelper) or its numeric id (the lobby), not a type. */
    @Implementation
    protected void loadCategoryGameInfo(String gameType, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.gameInfo(gameType));
    }

    @Implementation
    protected void loadTencentQCloudTokenInfo(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.cloudCredentials());
    }

    /**
     * GameSearchResultView passes (name, language, category, system, page, pageSize, refresh)
     * where the parameters are named (gameName, languageId, regionId, platformId, page, pageSize,
     * sort).
     */
    @Implementation
    protected void loadGameSearchList(String gameName, String languageId, String regionId, String platformId, int page,
                                      int pageSize, boolean sort, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.search(gameName, languageId, regionId, platformId, page, pageSize));
    }

    /** By data id; ShortcutGameLaunch passes the game id instead, which is looked up too. */
    @Implementation
    protected void loadGameInfo(String gameId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.gameInfo(gameId));
    }

    @Implementation
    protected void checkUpdate(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.checkUpdate());
    }

    /**
     * GameCheatHolderRemote passes (page, pageSize, data id, own open id) where the last two are
     * named (userId, gameId).
     */
    @Implementation
    protected void loadShareGoldfingerList(int page, int pageSize, String userId, String gameId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.cheats(c, page, pageSize, userId, gameId));
    }

    /**
     * GameCheatHolderLocal/Remote pass (data id, cheat name, Base64 CheatInfo JSON, hash, option
     * "0" share / "1" good / "2" bad) where the parameters are named (content, jsonStr, gameName,
     * gameVersion, userId).
     */
    @Implementation
    protected void shareGoldfinger(String content, String jsonStr, String gameName, String gameVersion, String userId,
                                   ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.shareCheat(c, content, jsonStr, gameName, gameVersion, userId));
    }

    /**
     * Callers pass (type "1"/"2"/"3", content, data id, comment id, replied user's open id) where
     * the parameters are named (content, gameId, gamePId, topicId, topicType). Answers "true".
     */
    @Implementation
    protected void commentGame(String content, String gameId, String gamePId, String topicId, String topicType,
                               ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.comment(c, content, gameId, gamePId, topicId, topicType));
    }

    /** StateManager passes the state's save time; true while the caller has not shared it. */
    @Implementation
    protected void checkStateShare(long fileId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.canShareState(c, fileId));
    }

    @Implementation
    protected void isCollect(String gameId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.isCollect(c, gameId));
    }

    @Implementation
    protected void collectGame(String gameId, int type, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.collect(c, gameId, type));
    }

    /** GameFavouriteActivity passes (page, pageSize) where the parameters are named (type, pageSize). */
    @Implementation
    protected void userCollections(int type, int pageSize, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.favourites(c, type, pageSize));
    }

    /**
     * GameUploadDialog passes (data id, game id, original name, icon, game name, language, file
     * name, system, category, size, description, ROM URL, system, screens, [ROM URL]) where the
     * parameters are named (name, gameId, title, gameDesc, coverUrl, downloadUrl, shortUrl,
     * videoId, version, size, statusId, language, region, labels, tags).
     */
    @Implementation
    protected void shareGame(String name, String gameId, String title, String gameDesc, String coverUrl,
                             String downloadUrl, String shortUrl, String videoId, String version, String size,
                             String statusId, String language, String region, String[] labels, String[] tags,
                             ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.shareGame(c, name, gameId, title, gameDesc, coverUrl, downloadUrl, shortUrl,
                videoId, version, size, statusId, language, labels, tags));
    }

    @Implementation
    protected void loadGameCommentList(int page, int pageSize, String gameId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.comments(page, pageSize, gameId));
    }

    /**
     * DiscussReplylistView passes (page, pageSize, comment id) where the parameters are named
     * (commentId, pageSize, title).
     */
    @Implementation
    protected void commentOnCommentList(int commentId, int pageSize, String title, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.replies(commentId, pageSize, title));
    }

    @Implementation
    protected void addGameHotCount(String gameId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.addHot(gameId));
    }

    /**
     * FeedbackActivity passes (title, contact, device, detail, image URLs) where the parameters
     * are named (type, description, phone, qq, imageUrls).
     */
    @Implementation
    protected void userFeedback(String type, String description, String phone, String qq, String[] imageUrls,
                                ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.feedback(c, type, description, phone, qq, imageUrls));
    }

    /** The library keeps no response cache here, so there is nothing to drop. */
    @Implementation
    protected void cleanCache() {
    }

    @Implementation
    protected void checkCanUpdateInfo(ResponseCallback<?> callback) {
        answer(callback, NetCoreBackend::checkCanUpdateInfo);
    }

    /**
     * UserInfoActivity passes (own open id, platform open id, login type, "", 1 bind / 2 unbind)
     * where the parameters are named (openId, nickName, state, headerPortrait, loginType).
     */
    @Implementation
    protected void userBindingOpenId(String openId, String nickName, int state, String headerPortrait, int loginType,
                                     ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.bindOpenId(c, openId, nickName, state, loginType));
    }

    @Implementation
    protected void userInfo(String userId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.userInfo(c, userId));
    }

    /**
     * UserInfoActivity passes (own open id, avatar key, nickname, "0") where the parameters are
     * named (headerPortrait, name, mail, nickName). Answers true.
     */
    @Implementation
    protected void updateUserInfo(String headerPortrait, String name, String mail, String nickName, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.updateUserInfo(c, headerPortrait, name, mail));
    }

    @Implementation
    protected void refreshToken(String REFRESH_TOKEN, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.refreshToken(REFRESH_TOKEN));
    }

    @Implementation
    protected void getStates(ResponseCallback<?> callback) {
        answer(callback, NetCoreBackend::states);
    }

    /**
     * StateManager passes (cloud id or "", zip URL, game id, system, game name, save time, state
     * name, file base name, core name, core version) where the parameters are named (mark, gameId,
     * coverUrl, gameName, content, saveSize, version, language, region, isLocal). Answers StateInfo.
     */
    @Implementation
    protected void saveState(String mark, String gameId, String coverUrl, String gameName, String content, long saveSize,
                             String version, String language, String region, int isLocal, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.saveState(c, mark, gameId, coverUrl, gameName, content, saveSize, version,
                language, region, isLocal));
    }

    /**
     * GameStateHolderShare passes (game id, page, pageSize, own open id) where the parameters are
     * named (userId, page, pageSize, sort).
     */
    @Implementation
    protected void getShareStateList(String userId, int page, int pageSize, String sort, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.sharedStates(c, userId, page, pageSize, sort));
    }

    @Implementation
    protected void getRewardList(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.rewardList());
    }

    @Implementation
    protected void placeAlipayOrder(long productId, int payType, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.placeOrder(c, productId, payType, 1));
    }

    @Implementation
    protected void placeWechatOrder(long productId, int payType, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.placeOrder(c, productId, payType, 2));
    }

    @Implementation
    protected void getOrderInfo(long UTNO, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.orderInfo(UTNO));
    }

    @Implementation
    protected void deleteState(String fileId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.deleteState(c, fileId));
    }

    /** Deprecated in the app: answers the lobby address, like loadConfigurationInfo("online_server_addr"). */
    @Implementation
    protected void roomAddress(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.configuration("online_server_addr"));
    }

    /** Deprecated in the app: the caller is in no "dark room" (ban); answers {EndTime: "", Type: 0}. */
    @Implementation
    protected void darkRoomInfo(ResponseCallback<?> callback) {
        answer(callback, NetCoreBackend::darkRoom);
    }

    /**
     * The lobby views pass (category, type, system, name, page, pageSize) where the parameters are
     * named (page, pageSize, gameName, userName, type, sort). 0 or "" means any.
     */
    @Implementation
    protected void netPlayGameFilter(int page, int pageSize, String gameName, String userName, int type, int sort,
                                     ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.netplayGames(page, pageSize, gameName, userName, type, sort));
    }

    @Implementation
    protected void getProduct(int productId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.products(productId));
    }

    @Implementation
    protected void loadPopularizeGameList(ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.promotedList());
    }

    @Implementation
    protected void loadPopularizeGameDetail(int id, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.promotedDetail(id));
    }

    /** Deprecated in the app and uncalled: read counts are not kept; answers true. */
    @Implementation
    protected void addCommentReadCount(String[] netplayNoArray, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> NetCoreBackend.Reply.ok());
    }

    /** Deprecated in the app and uncalled: promotion counters are not kept; answers true. */
    @Implementation
    protected void addPopularizeGameCount(int id, int type, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> NetCoreBackend.Reply.ok());
    }

    /**
     * PlayerReportDialog passes (reported player id, reasons, image URLs joined by ",") where the
     * parameters are named (content, objectId, userId).
     */
    @Implementation
    protected void addAccusationInfo(String content, String objectId, String userId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.report(c, content, objectId, userId));
    }

    /**
     * GameStateHolderShare passes (shared state id, 1 good / 2 bad, own open id) where the
     * parameters are named (content, fileId, stateId).
     */
    @Implementation
    protected void commentShareState(String content, int fileId, String stateId, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.voteState(c, content, fileId));
    }

    /**
     * StateManager passes (game id, system, game name, save time, state name, zip URL,
     * description, core name, core version, file base name) where the parameters are named
     * (summary, objectId, content, size, fileId, name, coverUrl, version, type, region). Answers
     * true, or false when the caller already shared that state.
     */
    @Implementation
    protected void shareState(String summary, String objectId, String content, long size, String fileId, String name,
                              String coverUrl, String version, int type, String region, ResponseCallback<?> callback) {
        answer(callback, (b, c) -> b.shareState(c, summary, objectId, content, size, fileId, name, coverUrl, version,
                type, region));
    }

    // ================================================================ answering

    private void answer(ResponseCallback<?> callback, NetCoreBackend.Endpoint endpoint) {
        API api = real;
        Runnable work = () -> {
            NetCoreBackend.Reply reply;
            try {
                reply = NetCoreBackend.get().handle(presentedToken(api), endpoint);
            } catch (RuntimeException e) {
                reply = NetCoreBackend.Reply.fail("服务器错误: " + e);
            }
            if (reply.tokenRejected) {
                invokePrivate(api, "onTokenExpired", new Class<?>[0]);
            }
            deliver(callback, reply);
        };
        if (answerOnBackground) {
            worker().execute(work);
        } else {
            work.run();
        }
    }

    private static void deliver(ResponseCallback<?> callback, NetCoreBackend.Reply reply) {
        if (callback == null) {
            return;
        }
        if (!reply.isError()) {
            callback.onResponse(reply.body);
            return;
        }
        try {
            Method method = ResponseCallback.class.getDeclaredMethod("onResponseError", String.class);
            method.setAccessible(true);
            method.invoke(callback, reply.error);
        } catch (ReflectiveOperationException e) {
            String message = reply.error;
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(message));
        }
    }

    /**
     * The token the app presents: asked through API.onLoadToken(requestId) (answered by
     * onTokenLoaded, waited for up to 3 s off the main thread), else read from the saved cookie.
     */
    private static String presentedToken(API api) {
        long requestId = requestIds.getAndIncrement();
        Object handled = invokePrivate(api, "onLoadToken", new Class<?>[]{long.class}, requestId);
        if (Boolean.TRUE.equals(handled)) {
            synchronized (loadedTokens) {
                boolean mayWait = Looper.myLooper() != Looper.getMainLooper();
                long deadline = System.currentTimeMillis() + 3000;
                while (mayWait && !loadedTokens.containsKey(requestId) && System.currentTimeMillis() < deadline) {
                    try {
                        loadedTokens.wait(Math.max(1, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                String token = loadedTokens.remove(requestId);
                if (token != null) {
                    return token;
                }
            }
        }
        try {
            UserCookie cookie = UserCookie.load();
            AuthInfo auth = cookie == null ? null : cookie.getAuth();
            return auth == null ? null : auth.getToken();
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object invokePrivate(API api, String name, Class<?>[] types, Object... args) {
        if (api == null) {
            return null;
        }
        try {
            Method method = API.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(api, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static synchronized ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "GaldaNixNetCore-standin");
                thread.setDaemon(true);
                return thread;
            });
        }
        return worker;
    }

    // ================================================================ test hooks

    /** checkUpdate answers a newer build with this version code (e.g. 512, name "5.1.2"). */
    public static void setNewestAppVersion(int versionCode) {
        setNewestAppVersion(versionCode, false);
    }

    /** As above; must = a forced update (the dialog offers no way to skip it). */
    public static void setNewestAppVersion(int versionCode, boolean must) {
        NetCoreBackend.Settings s = NetCoreBackend.settings();
        s.newestCode = versionCode;
        s.newestMust = must;
    }

    /** Back to the default: checkUpdate answers the app's own version (511, "already latest"). */
    public static void clearNewestAppVersion() {
        NetCoreBackend.settings().newestCode = null;
    }

    /** Lifetimes of new access and refresh tokens (defaults 2 h and 30 days). */
    public static void setTokenLifetimes(long accessMillis, long refreshMillis) {
        NetCoreBackend.Settings s = NetCoreBackend.settings();
        s.accessLifetimeMs = accessMillis;
        s.refreshLifetimeMs = refreshMillis;
    }

    /** Lifetime of new login auth codes (default 60 s). */
    public static void setAuthCodeLifetime(long millis) {
        NetCoreBackend.settings().authCodeLifetimeMs = millis;
    }

    /** Profile updates allowed per user in 24 h (default 3). */
    public static void setProfileEditLimit(int perDay) {
        NetCoreBackend.settings().profileEditsPerDay = perDay;
    }

    /** loadConfigurationInfo(key) answers this raw text (e.g. "online_server_addr" -> "127.0.0.1:7100"). */
    public static void setConfiguration(String key, String rawValue) {
        if (rawValue == null) {
            NetCoreBackend.settings().configOverrides.remove(key);
        } else {
            NetCoreBackend.settings().configOverrides.put(key, rawValue);
        }
    }

    /** Answer on a worker thread (true) or on the calling thread before returning (false, default). */
    public static void setAnswerOnBackgroundThread(boolean background) {
        answerOnBackground = background;
    }

    /** Waits until the worker has answered everything queued so far (only with background answers). */
    public static void awaitAnswers(long timeoutMillis) throws InterruptedException {
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        worker().execute(latch::countDown);
        latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Keep the backend's state in <app files dir>/galdanix_netcore/backend_state.json (loaded on
     * first use, written after every call). Off by default; -Dgaldanix.backend.persist=true turns
     * it on too.
     */
    public static void setPersistence(boolean enabled) {
        NetCoreBackend.settings().persist = enabled;
    }

    /** Signs in (creating the user if new) as a platform account; answers the UserCookie JSON to save. */
    public static String signInForTest(int loginType, String platformOpenId, String nickName) {
        return NetCoreBackend.get().signInForTest(loginType, platformOpenId, nickName);
    }

    /** The user id a token currently signs in as, 0 when the token is unknown or expired (for the lobby stand-in). */
    public static int userIdForToken(String token) {
        return NetCoreBackend.get().userIdForToken(token);
    }

    /** Marks an order paid (orders stay unpaid otherwise). False for an unknown order. */
    public static boolean markOrderPaid(long utno) {
        return NetCoreBackend.get().markPaid(utno);
    }

    /** Reviews a shared game: status 1 approved, or 2 rejected with the remark. False for an unknown share. */
    public static boolean reviewSharedGame(String dataId, boolean approved, String remark) {
        return NetCoreBackend.get().review(dataId, approved, remark);
    }

    /** Feedback stored so far, as a JSON array (userId, title, contact, device, detail, images, time). */
    public static String storedFeedback() {
        return NetCoreBackend.get().feedbackJson();
    }

    /** Player reports stored so far, as a JSON array (userId, playerId, reasons, files, time). */
    public static String storedReports() {
        return NetCoreBackend.get().reportsJson();
    }

    @Resetter
    public static void reset() {
        NetCoreBackend.reset();
        answerOnBackground = false;
        loadedTokens.clear();
    }
}
