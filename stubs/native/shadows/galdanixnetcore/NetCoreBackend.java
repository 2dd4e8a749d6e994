// Stand-in for the backend server behind the GaldaNixNetCore library (not a shadow): the server runs in-process, its state (users, sessions, auth codes, favourites, comments, shared cheats/states/games, cloud states, feedback, reports, orders, play counts) kept in memory per process and, when enabled, persisted under the app's files dir; answers are the JSON the app's entity classes read (no envelope).
package shadows.galdanixnetcore;

import com.galdanix.runtime.model.EmuSystemId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import shadows.CurrentApplication;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * One backend per process (per Robolectric sandbox), reset between tests by ShadowAPI's resetter.
 * Every endpoint takes the caller (who the presented token belongs to) and the arguments as the
 * app's callers mean them, and returns a Reply: a body for ResponseCallback.onResponse, or an error
 * message for the callback's error path. Calls are serialized on this object.
 */
final class NetCoreBackend {

    // ---------------------------------------------------------------- settings (test hooks)

    static final class Settings {
        long accessLifetimeMs = 2L * 60 * 60 * 1000;
        long refreshLifetimeMs = 30L * 24 * 60 * 60 * 1000;
        long authCodeLifetimeMs = 60L * 1000;
        int profileEditsPerDay = 3;
        Integer newestCode;
        boolean newestMust;
        boolean persist = Boolean.getBoolean("galdanix.backend.persist");
        final Map<String, String> configOverrides = new LinkedHashMap<>();
    }

    static final int MAX_CLOUD_STATES = 5;
    static final int MAX_NICKNAME = 16;
    static final int MAX_COMMENT = 200;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static NetCoreBackend instance;
    private static Settings settings = new Settings();

    /** The Robolectric application the state belongs to (custom shadows' @Resetter is not run between tests). */
    private static Object owner;

    static synchronized NetCoreBackend get() {
        followApplication();
        if (instance == null) {
            instance = new NetCoreBackend();
        }
        return instance;
    }

    static synchronized Settings settings() {
        followApplication();
        return settings;
    }

    /** Each test's new application starts with a fresh backend and default settings. */
    private static void followApplication() {
        Object app = CurrentApplication.get();
        if (app != owner) {
            owner = app;
            instance = null;
            settings = new Settings();
        }
    }

    static synchronized void reset() {
        instance = null;
        settings = new Settings();
    }

    // ---------------------------------------------------------------- state

    static final class User {
        int id;
        String openId;
        String nickName;
        String headImg;
        int headImgVersion;
        /** Last seen modification time of the avatar object; null = take it as it is (seed). */
        Long headStamp = 0L;
        List<Binding> bindings = new ArrayList<>();
        List<Long> profileEdits = new ArrayList<>();
    }

    static final class Binding {
        int type;
        String account;
    }

    static final class Session {
        String token;
        long expires;
        String refreshToken;
        long refreshExpires;
        int userId;
    }

    static final class AuthCode {
        String code;
        int userId;
        long expires;
    }

    static final class Favourite {
        int userId;
        int gameId;
        long time;
    }

    static final class Comment {
        long id;
        int gameId;
        int userId;
        String content;
        String time;
    }

    static final class CommentReply {
        long id;
        long commentId;
        int userId;
        Integer toUserId;
        String content;
        String time;
    }

    /** What users vote on (shared cheats and states): its good and bad counts. */
    abstract static class Voted {
        int good;
        int bad;
    }

    static final class SharedCheat extends Voted {
        long id;
        int gameId;
        int userId;
        String name;
        String code;
        String hash;
        String time;
    }

    static final class CloudState {
        String id;
        int userId;
        String gameId;
        String gameName;
        String gameType;
        String stateName;
        String fileName;
        String url;
        long createTime;
        String coreName;
        int coreVersion;
    }

    static final class SharedState extends Voted {
        String id;
        int userId;
        String gameId;
        String gameName;
        String gameType;
        String stateName;
        String fileName;
        String url;
        String key;
        long createTime;
        long sharedAt;
        String coreName;
        int coreVersion;
        String desc;
    }

    static final class Vote {
        String target;
        int userId;
        int vote;
    }

    static final class SharedGame {
        String dataId;
        int userId;
        String gameid;
        String orgname;
        String icon;
        String gamename;
        String language;
        String filename;
        String system;
        String category;
        String needsize;
        String description;
        String romFilePath;
        List<String> screens = new ArrayList<>();
        List<String> files = new ArrayList<>();
        int status;
        String remark = "";
        long time;
    }

    static final class Feedback {
        Integer userId;
        String title;
        String contact;
        String device;
        String detail;
        List<String> images = new ArrayList<>();
        long time;
    }

    static final class Report {
        int userId;
        String playerId;
        String reasons;
        List<String> files = new ArrayList<>();
        long time;
    }

    static final class Order {
        long utno;
        String productId;
        String title;
        String price;
        int payWay;
        int payType;
        Integer userId;
        boolean paid;
        long time;
    }

    static final class State {
        int nextUserId = 10001;
        long nextId = 1;
        int nextShareId = 50001;
        List<User> users = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        List<AuthCode> authCodes = new ArrayList<>();
        Map<Integer, Integer> plays = new HashMap<>();
        List<Favourite> favourites = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<CommentReply> replies = new ArrayList<>();
        List<SharedCheat> cheats = new ArrayList<>();
        List<CloudState> cloudStates = new ArrayList<>();
        List<SharedState> sharedStates = new ArrayList<>();
        List<Vote> votes = new ArrayList<>();
        List<SharedGame> sharedGames = new ArrayList<>();
        List<Feedback> feedback = new ArrayList<>();
        List<Report> reports = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
    }

    /** Who made a call: the user of a valid token, or none (rejected when a token was refused). */
    static final class Caller {
        final User user;
        final boolean rejected;

        Caller(User user, boolean rejected) {
            this.user = user;
            this.rejected = rejected;
        }
    }

    /** An answer: body for onResponse, or error for the error path (tokenRejected: log out). */
    static final class Reply {
        final String body;
        final String error;
        final boolean tokenRejected;

        private Reply(String body, String error, boolean tokenRejected) {
            this.body = body;
            this.error = error;
            this.tokenRejected = tokenRejected;
        }

        static Reply json(JsonElement element) {
            return new Reply(element.toString(), null, false);
        }

        static Reply raw(String text) {
            return new Reply(text, null, false);
        }

        static Reply ok() {
            return raw("true");
        }

        static Reply bool(boolean value) {
            return raw(String.valueOf(value));
        }

        static Reply fail(String message) {
            return new Reply(null, message, false);
        }

        static Reply rejected(String message) {
            return new Reply(null, message, true);
        }

        boolean isError() {
            return error != null;
        }
    }

    interface Endpoint {
        Reply handle(NetCoreBackend backend, Caller caller);
    }

    final NetCoreData data;
    private State state;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().create();

    private String baseUrl = "";
    private int deviceType;
    private String clientVersion = "";
    private String cosIdentity = NetCoreData.DEFAULT_BUCKET;
    private String deviceName = "";
    private boolean loadedFromDisk;

    private NetCoreBackend() {
        data = new NetCoreData();
        state = new State();
        seedCommunity();
    }

    // ---------------------------------------------------------------- dispatch

    synchronized Reply handle(String token, Endpoint endpoint) {
        loadPersistedOnce();
        Caller caller = identify(token);
        Reply reply = endpoint.handle(this, caller);
        persist();
        return reply;
    }

    synchronized void init(String baseUrl, int deviceType, String clientVersion, String cosIdentity, String deviceName) {
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.deviceType = deviceType;
        this.clientVersion = clientVersion == null ? "" : clientVersion;
        if (cosIdentity != null && !cosIdentity.isEmpty() && !cosIdentity.contains("/")) {
            this.cosIdentity = cosIdentity;
        }
        this.deviceName = deviceName == null ? "" : deviceName;
    }

    private Caller identify(String token) {
        if (token == null || token.isEmpty()) {
            return new Caller(null, false);
        }
        long now = now();
        for (Session s : state.sessions) {
            if (s.token.equals(token)) {
                User user = userById(s.userId);
                if (s.expires > now && user != null) {
                    return new Caller(user, false);
                }
                break;
            }
        }
        return new Caller(null, true);
    }

    private static Reply needUser(Caller caller) {
        if (caller.user != null) {
            return null;
        }
        return caller.rejected ? Reply.rejected("登录已过期,请重新登录") : Reply.fail("请先登录");
    }

    // ---------------------------------------------------------------- cloud storage URLs

    synchronized String cosUrl(String fileUri) {
        if (fileUri == null || fileUri.isEmpty()) {
            return fileUri;
        }
        String lower = fileUri.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return placeholderHostUrl(fileUri);
        }
        if (lower.matches("^[a-z][a-z0-9+.-]*:.*")) {
            return fileUri;
        }
        if (fileUri.startsWith("/") && new File(fileUri).exists()) {
            return fileUri;
        }
        String url = data.objectUrl(cosIdentity, fileUri);
        return url == null ? fileUri : url;
    }

    /**
     * The app's placeholder hosts (*.example) stand for the cloud storage: the path of an http(s)
     * URL on them is the object key, answered as the bucket's loopback URL. Any other web address
     * is left alone.
     */
    synchronized String placeholderHostUrl(String webUrl) {
        int hostStart = webUrl.indexOf("//") + 2;
        int pathStart = webUrl.indexOf('/', hostStart);
        String host = (pathStart < 0 ? webUrl.substring(hostStart) : webUrl.substring(hostStart, pathStart))
                .toLowerCase(Locale.ROOT);
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        if (!(host.equals("example") || host.endsWith(".example")) || pathStart < 0) {
            return webUrl;
        }
        String key = webUrl.substring(pathStart + 1);
        int cut = indexOfAny(key, '?', '#');
        if (cut >= 0) {
            key = key.substring(0, cut);
        }
        String url = data.objectUrl(cosIdentity, key);
        return url == null ? webUrl : url;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i < 0) {
            return j;
        }
        return j < 0 ? i : Math.min(i, j);
    }

    // ---------------------------------------------------------------- accounts

    /** LoginActivity sends (device id, platform open id, login type 2 WeChat / 3 QQ, nickname, gender, avatar URL). */
    Reply signIn(String deviceId, String platformOpenId, int loginType, String nickName, String gender, String avatarUrl) {
        if (isBlank(platformOpenId)) {
            return Reply.fail("登录信息不完整");
        }
        if (loginType != 2 && loginType != 3) {
            return Reply.fail("不支持的登录方式");
        }
        User user = userByBinding(loginType, platformOpenId.trim());
        if (user == null) {
            user = new User();
            user.id = state.nextUserId++;
            user.openId = "gx" + randomHex(8);
            String name = nickName == null ? "" : nickName.trim();
            user.nickName = name.isEmpty() ? "玩家" + user.id : cut(name, MAX_NICKNAME);
            user.headImg = "user/profile/" + user.id + "_head.png";
            Binding binding = new Binding();
            binding.type = loginType;
            binding.account = platformOpenId.trim();
            user.bindings.add(binding);
            state.users.add(user);
        }
        return Reply.json(cookie(user, newSession(user)));
    }

    Reply generateAuthCode(Caller caller) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        dropExpiredCodes();
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            }
            code = sb.toString();
        } while (findCode(code) != null);
        AuthCode authCode = new AuthCode();
        authCode.code = code;
        authCode.userId = caller.user.id;
        authCode.expires = now() + settings().authCodeLifetimeMs;
        state.authCodes.add(authCode);
        JsonObject o = new JsonObject();
        o.addProperty("AuthCode", code);
        o.addProperty("ExpireTime", serverTime(authCode.expires));
        return Reply.json(o);
    }

    /** A code made by a logged-in user is accepted until it expires. */
    Reply signInByAuthCode(String code) {
        String c = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (c.length() != 8) {
            return Reply.fail("请输入完整的8位授权码");
        }
        dropExpiredCodes();
        AuthCode authCode = findCode(c);
        User user = authCode == null ? null : userById(authCode.userId);
        if (user == null) {
            return Reply.fail("授权码无效或已过期");
        }
        return Reply.json(cookie(user, newSession(user)));
    }

    Reply refreshToken(String refreshToken) {
        long now = now();
        for (Session s : state.sessions) {
            if (s.refreshToken.equals(refreshToken) && s.refreshExpires > now && userById(s.userId) != null) {
                s.token = randomHex(16);
                s.expires = now + settings().accessLifetimeMs;
                s.refreshToken = randomHex(16);
                s.refreshExpires = now + settings().refreshLifetimeMs;
                return Reply.json(auth(s));
            }
        }
        return Reply.rejected("登录已过期,请重新登录");
    }

    /** UserInfoActivity sends its own open id; another user's info comes without bindings. */
    Reply userInfo(Caller caller, String openId) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        User target = isBlank(openId) ? caller.user : userByOpenId(openId.trim());
        if (target == null) {
            return Reply.fail("用户不存在");
        }
        return Reply.json(userJson(target, target == caller.user));
    }

    /** UserInfoActivity sends (own open id, avatar key, nickname, "0"). */
    Reply updateUserInfo(Caller caller, String openId, String headImg, String nickName) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        User user = caller.user;
        if (!isBlank(openId) && !openId.trim().equals(user.openId)) {
            return Reply.fail("无权修改其他用户的信息");
        }
        String name = nickName == null ? "" : nickName.trim();
        if (name.isEmpty()) {
            return Reply.fail("昵称不能为空");
        }
        if (name.codePointCount(0, name.length()) > MAX_NICKNAME) {
            return Reply.fail("昵称不能超过" + MAX_NICKNAME + "个字");
        }
        if (!canEditProfile(user)) {
            return Reply.fail("您已超过修改个人信息的次数限制");
        }
        user.nickName = name;
        if (!isBlank(headImg)) {
            user.headImg = headImg.trim();
        }
        user.profileEdits.add(now());
        return Reply.ok();
    }

    Reply checkCanUpdateInfo(Caller caller) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        return Reply.bool(canEditProfile(caller.user));
    }

    private boolean canEditProfile(User user) {
        long since = now() - 24L * 60 * 60 * 1000;
        user.profileEdits.removeIf(t -> t < since);
        return user.profileEdits.size() < settings().profileEditsPerDay;
    }

    /** UserInfoActivity sends (own open id, platform open id, login type, "", 1 bind / 2 unbind). */
    Reply bindOpenId(Caller caller, String userOpenId, String platformOpenId, int loginType, int action) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        User user = caller.user;
        if (!isBlank(userOpenId) && !userOpenId.trim().equals(user.openId)) {
            return Reply.fail("无权修改其他用户的绑定");
        }
        if (isBlank(platformOpenId)) {
            return Reply.fail("账号信息不完整");
        }
        if (loginType != 2 && loginType != 3) {
            return Reply.fail("不支持的账号类型");
        }
        String account = platformOpenId.trim();
        if (action == 1) {
            User owner = userByBinding(loginType, account);
            if (owner == user) {
                return Reply.ok();
            }
            if (owner != null) {
                return Reply.fail("该账号已绑定其他用户");
            }
            for (Binding b : user.bindings) {
                if (b.type == loginType) {
                    return Reply.fail("已绑定该类型的账号,请先解绑");
                }
            }
            Binding binding = new Binding();
            binding.type = loginType;
            binding.account = account;
            user.bindings.add(binding);
            return Reply.ok();
        }
        if (action == 2) {
            Binding found = null;
            for (Binding b : user.bindings) {
                if (b.type == loginType && b.account.equals(account)) {
                    found = b;
                }
            }
            if (found == null) {
                return Reply.fail("未绑定该账号");
            }
            if (user.bindings.size() <= 1) {
                return Reply.fail("至少绑定一个账号");
            }
            user.bindings.remove(found);
            return Reply.ok();
        }
        return Reply.fail("不支持的操作");
    }

    private Session newSession(User user) {
        long now = now();
        Session s = new Session();
        s.token = randomHex(16);
        s.expires = now + settings().accessLifetimeMs;
        s.refreshToken = randomHex(16);
        s.refreshExpires = now + settings().refreshLifetimeMs;
        s.userId = user.id;
        state.sessions.removeIf(old -> old.refreshExpires <= now);
        state.sessions.add(s);
        return s;
    }

    private JsonObject cookie(User user, Session session) {
        JsonObject o = new JsonObject();
        o.add("User", userJson(user, true));
        o.add("Auth", auth(session));
        return o;
    }

    private JsonObject auth(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("Token", s.token);
        o.addProperty("Expires", serverTime(s.expires));
        o.addProperty("RefreshToken", s.refreshToken);
        o.addProperty("RefreshExpires", serverTime(s.refreshExpires));
        return o;
    }

    private JsonObject userJson(User user, boolean withBindings) {
        refreshAvatar(user);
        JsonObject o = new JsonObject();
        o.addProperty("Id", user.id);
        o.addProperty("OpenId", user.openId);
        o.addProperty("NickName", user.nickName);
        o.addProperty("HeadImg", user.headImg);
        o.addProperty("HeadImgVersion", user.headImgVersion);
        JsonArray bindings = new JsonArray();
        if (withBindings) {
            for (Binding b : user.bindings) {
                JsonObject bo = new JsonObject();
                bo.addProperty("Type", b.type);
                bo.addProperty("AccountName", b.account);
                bindings.add(bo);
            }
        }
        o.add("BindingInfos", bindings);
        return o;
    }

    /**
     * The avatar is uploaded straight to cloud storage (user/profile/<Id>_head.png); the backend
     * notices a changed object and bumps HeadImgVersion, as the app expects.
     */
    private void refreshAvatar(User user) {
        Path avatar = data.objectPath(cosIdentity, "user/profile/" + user.id + "_head.png");
        long stamp = 0;
        try {
            if (avatar != null && Files.isRegularFile(avatar)) {
                stamp = Files.getLastModifiedTime(avatar).toMillis();
            }
        } catch (Exception ignored) {
            stamp = 0;
        }
        if (user.headStamp == null) {
            user.headStamp = stamp;
            return;
        }
        if (stamp != 0 && stamp != user.headStamp) {
            user.headImgVersion++;
            user.headImg = "user/profile/" + user.id + "_head.png";
        }
        user.headStamp = stamp;
    }

    // ---------------------------------------------------------------- catalogue

    private JsonObject gameJson(NetCoreData.Game g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("DataId", String.valueOf(g.id));
        o.addProperty("gameid", g.gameid);
        o.addProperty("orgname", g.orgname);
        o.addProperty("icon", g.icon);
        o.addProperty("tv_icon", g.icon);
        o.addProperty("gamename", g.name);
        o.addProperty("language", g.language);
        o.addProperty("filename", g.file);
        o.addProperty("emulatorshortname", g.system);
        o.addProperty("categoryshortname", g.category);
        o.addProperty("needsize", String.valueOf(g.size));
        JsonArray screens = new JsonArray();
        g.screens.forEach(screens::add);
        o.add("screens", screens);
        o.addProperty("description", g.description);
        JsonArray files = new JsonArray();
        files.add(g.file);
        o.add("filelist", files);
        o.addProperty("fileurl", g.file);
        o.addProperty("startTime", 0);
        o.addProperty("MaxPlayerCount", Math.max(1, g.maxPlayers));
        o.addProperty("shareuser", data.officialSharer);
        o.addProperty("IsOnline", g.online() ? 1 : 0);
        JsonObject type = g.lobbyType == 0 ? null : data.lobbyType(g.lobbyType);
        JsonObject category = g.lobbyCategory == 0 ? null : data.lobbyCategory(g.lobbyCategory);
        o.addProperty("GameTypeCode", g.lobbyType);
        o.addProperty("GameTypeName", type == null ? "" : NetCoreData.str(type, "Title", ""));
        o.addProperty("GameCategoryCode", g.lobbyCategory);
        o.addProperty("GameCategoryName", category == null ? "" : NetCoreData.str(category, "Title", ""));
        o.addProperty("ParentCategoryCode", category == null || !category.has("parent") ? 0 : category.get("parent").getAsInt());
        return o;
    }

    private Reply gameList(List<NetCoreData.Game> games) {
        JsonArray array = new JsonArray();
        for (NetCoreData.Game g : games) {
            array.add(gameJson(g));
        }
        return Reply.json(array);
    }

    private int hot(NetCoreData.Game g) {
        return g.hot + state.plays.getOrDefault(g.id, 0);
    }

    private Comparator<NetCoreData.Game> byLatest() {
        return Comparator.comparing((NetCoreData.Game g) -> g.published).reversed().thenComparingInt(g -> g.id);
    }

    private Comparator<NetCoreData.Game> byHot() {
        return Comparator.comparingInt((NetCoreData.Game g) -> -hot(g)).thenComparingInt(g -> g.id);
    }

    private Comparator<NetCoreData.Game> byDownloads() {
        return Comparator.comparingInt((NetCoreData.Game g) -> -g.downloads).thenComparingInt(g -> g.id);
    }

    /** Sort/section codes the app uses: 0 all (catalogue order), 5 and partition 0 latest, 1 hot, 2 most downloaded, 3 featured. */
    private List<NetCoreData.Game> ordered(List<NetCoreData.Game> games, int code, boolean partition) {
        List<NetCoreData.Game> list = new ArrayList<>(games);
        int c = partition && code == 0 ? 5 : code;
        switch (c) {
            case 5:
                list.sort(byLatest());
                break;
            case 1:
                list.sort(byHot());
                break;
            case 2:
                list.sort(byDownloads());
                break;
            case 3:
                list.removeIf(g -> !g.featured);
                list.sort(byHot());
                break;
            default:
                list.sort(Comparator.comparingInt(g -> g.id));
                break;
        }
        return list;
    }

    /** loadPartitionGameInfos: the callers send (page, pageSize, section, refresh). */
    Reply partition(int page, int pageSize, int section) {
        return gameList(NetCoreData.page(ordered(data.games, section, true), page, pageSize));
    }

    /** loadGameList: GameListActivity sends (system, category, language, sort tab, page, pageSize, refresh). */
    Reply gamesOfSystem(String system, String category, String language, int sort, int page, int pageSize) {
        List<NetCoreData.Game> list = data.games.stream()
                .filter(g -> isBlank(system) || g.system.equalsIgnoreCase(system.trim()))
                .filter(g -> isBlank(category) || g.category.equals(category.trim()))
                .filter(g -> g.speaks(language == null ? "" : language.trim()))
                .collect(Collectors.toList());
        return gameList(NetCoreData.page(ordered(list, sort, false), page, pageSize));
    }

    /** loadGameSearchList: GameSearchResultView sends (name, language, category, system, page, pageSize, refresh). */
    Reply search(String name, String language, String category, String system, int page, int pageSize) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        List<NetCoreData.Game> list = data.games.stream()
                .filter(g -> key.isEmpty() || g.name.toLowerCase(Locale.ROOT).contains(key)
                        || g.orgname.toLowerCase(Locale.ROOT).contains(key)
                        || g.category.toLowerCase(Locale.ROOT).contains(key))
                .filter(g -> isBlank(system) || g.system.equalsIgnoreCase(system.trim()))
                .filter(g -> isBlank(category) || g.category.equals(category.trim()))
                .filter(g -> g.speaks(language == null ? "" : language.trim()))
                .sorted(byHot())
                .collect(Collectors.toList());
        return gameList(NetCoreData.page(list, page, pageSize));
    }

    /** loadGameInfo / loadCategoryGameInfo: by data id; a game id (ShortcutGameLaunch) is accepted too. */
    Reply gameInfo(String id) {
        NetCoreData.Game g = data.findGame(id);
        return g == null ? Reply.fail("游戏不存在") : Reply.json(gameJson(g));
    }

    Reply addHot(String dataId) {
        NetCoreData.Game g = data.findGame(dataId);
        if (g == null) {
            return Reply.fail("游戏不存在");
        }
        state.plays.merge(g.id, 1, Integer::sum);
        return Reply.ok();
    }

    Reply hotWords() {
        JsonArray array = new JsonArray();
        List<String> words = new ArrayList<>();
        for (String w : data.hotWords) {
            if (words.size() < data.hotWordLimit && !words.contains(w)) {
                words.add(w);
            }
        }
        for (NetCoreData.Game g : ordered(data.games, 1, false)) {
            if (words.size() >= data.hotWordLimit) {
                break;
            }
            if (!words.contains(g.name)) {
                words.add(g.name);
            }
        }
        words.forEach(array::add);
        return Reply.json(array);
    }

    Reply keyThemes() {
        JsonArray array = new JsonArray();
        for (NetCoreData.KeyTheme t : data.keyThemes) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.name);
            o.addProperty("fileName", t.fileName);
            o.addProperty("md5", t.md5);
            array.add(o);
        }
        return Reply.json(array);
    }

    Reply lobbyList(int channel, String kind) {
        JsonObject lobby = data.lobby(channel);
        JsonArray out = new JsonArray();
        if (lobby != null && lobby.has(kind)) {
            for (JsonElement e : lobby.getAsJsonArray(kind)) {
                JsonObject src = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("Code", src.get("Code").getAsInt());
                o.addProperty("Title", NetCoreData.str(src, "Title", ""));
                String icon = NetCoreData.str(src, "Icon", "");
                o.addProperty("Icon", icon);
                o.addProperty("Sort", src.has("Sort") ? src.get("Sort").getAsInt() : 0);
                out.add(o);
            }
        }
        return Reply.json(out);
    }

    /** netPlayGameFilter: the lobby views send (category, type, system, name, page, pageSize); 0 / "" = any. */
    Reply netplayGames(int category, int type, String system, String name, int page, int pageSize) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        List<NetCoreData.Game> list = data.games.stream()
                .filter(NetCoreData.Game::online)
                .filter(g -> category == 0 || g.lobbyCategory == category || parentOf(g.lobbyCategory) == category)
                .filter(g -> type == 0 || g.lobbyType == type)
                .filter(g -> isBlank(system) || g.system.equalsIgnoreCase(system.trim()))
                .filter(g -> key.isEmpty() || g.name.toLowerCase(Locale.ROOT).contains(key)
                        || g.orgname.toLowerCase(Locale.ROOT).contains(key))
                .sorted(byHot())
                .collect(Collectors.toList());
        return gameList(NetCoreData.page(list, page, pageSize));
    }

    private int parentOf(int categoryCode) {
        JsonObject c = data.lobbyCategory(categoryCode);
        return c == null || !c.has("parent") ? 0 : c.get("parent").getAsInt();
    }

    // ---------------------------------------------------------------- favourites

    Reply isCollect(Caller caller, String dataId) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        NetCoreData.Game g = data.findGame(dataId);
        if (g == null) {
            return Reply.fail("游戏不存在");
        }
        return Reply.bool(favourite(caller.user.id, g.id) != null);
    }

    /** type 1 adds the game to the caller's favourites, 2 removes it. */
    Reply collect(Caller caller, String dataId, int type) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        NetCoreData.Game g = data.findGame(dataId);
        if (g == null) {
            return Reply.fail("游戏不存在");
        }
        Favourite existing = favourite(caller.user.id, g.id);
        if (type == 1) {
            if (existing == null) {
                Favourite f = new Favourite();
                f.userId = caller.user.id;
                f.gameId = g.id;
                f.time = now();
                state.favourites.add(f);
            }
            return Reply.ok();
        }
        if (type == 2) {
            if (existing != null) {
                state.favourites.remove(existing);
            }
            return Reply.ok();
        }
        return Reply.fail("不支持的操作");
    }

    /** userCollections: GameFavouriteActivity sends (page, pageSize). */
    Reply favourites(Caller caller, int page, int pageSize) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        List<Favourite> mine = state.favourites.stream()
                .filter(f -> f.userId == caller.user.id)
                .sorted(Comparator.comparingLong((Favourite f) -> -f.time))
                .collect(Collectors.toList());
        List<NetCoreData.Game> games = new ArrayList<>();
        for (Favourite f : mine) {
            NetCoreData.Game g = data.gameById(f.gameId);
            if (g != null) {
                games.add(g);
            }
        }
        return gameList(NetCoreData.page(games, page, pageSize));
    }

    private Favourite favourite(int userId, int gameId) {
        for (Favourite f : state.favourites) {
            if (f.userId == userId && f.gameId == gameId) {
                return f;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- comments

    Reply comments(int page, int pageSize, String dataId) {
        NetCoreData.Game g = data.findGame(dataId);
        JsonArray out = new JsonArray();
        if (g == null) {
            return Reply.json(out);
        }
        List<Comment> list = state.comments.stream()
                .filter(c -> c.gameId == g.id)
                .sorted(Comparator.comparingLong((Comment c) -> -c.id))
                .collect(Collectors.toList());
        for (Comment c : NetCoreData.page(list, page, pageSize)) {
            User author = userById(c.userId);
            JsonObject o = new JsonObject();
            o.addProperty("Id", String.valueOf(c.id));
            o.addProperty("NickName", author == null ? "" : author.nickName);
            o.addProperty("HeadImg", author == null ? "" : author.headImg);
            o.addProperty("Content", c.content);
            o.addProperty("CommentCount", (int) state.replies.stream().filter(r -> r.commentId == c.id).count());
            o.addProperty("CreateTime", c.time);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** commentOnCommentList: DiscussReplylistView sends (page, pageSize, comment id). Oldest first. */
    Reply replies(int page, int pageSize, String commentId) {
        long id = parseLong(commentId, -1);
        List<CommentReply> list = state.replies.stream()
                .filter(r -> r.commentId == id)
                .sorted(Comparator.comparingLong(r -> r.id))
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (CommentReply r : NetCoreData.page(list, page, pageSize)) {
            User author = userById(r.userId);
            User to = r.toUserId == null ? null : userById(r.toUserId);
            JsonObject o = new JsonObject();
            o.addProperty("OpenId", author == null ? "" : author.openId);
            o.addProperty("NickName", author == null ? "" : author.nickName);
            o.addProperty("HeadImg", author == null ? "" : author.headImg);
            o.addProperty("ToNickName", to == null ? "" : to.nickName);
            o.addProperty("Content", r.content);
            o.addProperty("CreateTime", r.time);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** commentGame: callers send (type "1" comment / "2" reply / "3" reply to a reply, content, data id, comment id, replied user's open id). */
    Reply comment(Caller caller, String type, String content, String dataId, String commentId, String toOpenId) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        String text = content == null ? "" : content.trim();
        if (text.isEmpty()) {
            return Reply.fail("评论内容不能为空");
        }
        if (text.codePointCount(0, text.length()) > MAX_COMMENT) {
            return Reply.fail("评论内容不能超过" + MAX_COMMENT + "字");
        }
        String kind = type == null ? "" : type.trim();
        if (kind.equals("1")) {
            NetCoreData.Game g = data.findGame(dataId);
            if (g == null) {
                return Reply.fail("游戏不存在");
            }
            Comment c = new Comment();
            c.id = state.nextId++;
            c.gameId = g.id;
            c.userId = caller.user.id;
            c.content = text;
            c.time = localTime();
            state.comments.add(c);
            return Reply.ok();
        }
        if (kind.equals("2") || kind.equals("3")) {
            long id = parseLong(commentId, -1);
            Comment parent = null;
            for (Comment c : state.comments) {
                if (c.id == id) {
                    parent = c;
                }
            }
            if (parent == null) {
                return Reply.fail("评论不存在");
            }
            Integer toUser = null;
            if (kind.equals("3")) {
                User to = isBlank(toOpenId) ? null : userByOpenId(toOpenId.trim());
                if (to == null) {
                    return Reply.fail("回复的用户不存在");
                }
                toUser = to.id;
            }
            CommentReply r = new CommentReply();
            r.id = state.nextId++;
            r.commentId = parent.id;
            r.userId = caller.user.id;
            r.toUserId = toUser;
            r.content = text;
            r.time = localTime();
            state.replies.add(r);
            return Reply.ok();
        }
        return Reply.fail("不支持的评论类型");
    }

    // ---------------------------------------------------------------- shared cheats

    /** loadShareGoldfingerList: GameCheatHolderRemote sends (page, pageSize, data id, own open id). */
    Reply cheats(Caller caller, int page, int pageSize, String dataId, String openId) {
        NetCoreData.Game g = data.findGame(dataId);
        JsonArray out = new JsonArray();
        if (g == null) {
            return Reply.json(out);
        }
        User viewer = viewer(caller, openId);
        List<SharedCheat> list = state.cheats.stream()
                .filter(c -> c.gameId == g.id)
                .sorted(Comparator.comparingInt((SharedCheat c) -> c.bad - c.good).thenComparingLong(c -> -c.id))
                .collect(Collectors.toList());
        for (SharedCheat c : NetCoreData.page(list, page, pageSize)) {
            User author = userById(c.userId);
            JsonObject o = new JsonObject();
            o.addProperty("Name", c.name);
            o.addProperty("Code", c.code);
            o.addProperty("Hash", c.hash);
            o.addProperty("NickName", author == null ? "" : author.nickName);
            o.addProperty("HeadImg", author == null ? "" : author.headImg);
            o.addProperty("Good", c.good);
            o.addProperty("Bad", c.bad);
            o.addProperty("Type", viewer == null ? 0 : voteOf("cheat:" + c.id, viewer.id));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** shareGoldfinger: callers send (data id, name, Base64 CheatInfo JSON, hash, option "0" share / "1" good / "2" bad). */
    Reply shareCheat(Caller caller, String dataId, String name, String code, String hash, String option) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        NetCoreData.Game g = data.findGame(dataId);
        String op = option == null ? "" : option.trim();
        if (op.equals("0")) {
            if (g == null) {
                return Reply.fail("游戏不存在");
            }
            if (isBlank(name) || isBlank(code)) {
                return Reply.fail("金手指名称和代码不能为空");
            }
            if (!isCheatInfo(code.trim())) {
                return Reply.fail("金手指内容无效");
            }
            String h = isBlank(hash) ? NetCoreData.md5(code.trim()) : hash.trim();
            for (SharedCheat c : state.cheats) {
                if (c.gameId == g.id && c.hash.equals(h)) {
                    return Reply.ok();
                }
            }
            SharedCheat c = new SharedCheat();
            c.id = state.nextId++;
            c.gameId = g.id;
            c.userId = caller.user.id;
            c.name = name.trim();
            c.code = code.trim();
            c.hash = h;
            c.time = localTime();
            state.cheats.add(c);
            return Reply.ok();
        }
        if (op.equals("1") || op.equals("2")) {
            SharedCheat target = null;
            for (SharedCheat c : state.cheats) {
                if (c.hash.equals(hash) && (g == null || c.gameId == g.id)) {
                    target = c;
                }
            }
            if (target == null) {
                return Reply.fail("金手指不存在");
            }
            int vote = Integer.parseInt(op);
            return castVote("cheat:" + target.id, target, caller.user.id, vote);
        }
        return Reply.fail("不支持的操作");
    }

    private static boolean isCheatInfo(String code) {
        try {
            String json = new String(Base64.getMimeDecoder().decode(code), StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has("name") && o.has("cheatItems") && o.get("cheatItems").isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- cloud states

    private JsonObject stateJson(CloudState s) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", s.id);
        o.addProperty("GameId", s.gameId);
        o.addProperty("GameName", s.gameName);
        o.addProperty("GameType", s.gameType);
        o.addProperty("StateName", s.stateName);
        o.addProperty("FileName", s.fileName);
        o.addProperty("Url", s.url);
        o.addProperty("CreateTime", s.createTime);
        return o;
    }

    /** saveState: StateManager sends (cloud id or "", uploaded zip URL, game id, system, game name, save time, state name, file base name, core, core version). */
    Reply saveState(Caller caller, String webId, String url, String gameId, String gameType, String gameName,
                    long createTime, String stateName, String fileName, String coreName, int coreVersion) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        if (isBlank(url) || isBlank(gameId)) {
            return Reply.fail("存档信息不完整");
        }
        CloudState target = null;
        if (!isBlank(webId)) {
            for (CloudState s : state.cloudStates) {
                if (s.id.equals(webId.trim()) && s.userId == caller.user.id) {
                    target = s;
                }
            }
        }
        if (target == null) {
            long count = state.cloudStates.stream().filter(s -> s.userId == caller.user.id).count();
            if (count >= MAX_CLOUD_STATES) {
                return Reply.fail("云存档数量已达上限(" + MAX_CLOUD_STATES + "个)");
            }
            target = new CloudState();
            target.id = String.valueOf(state.nextId++);
            target.userId = caller.user.id;
            state.cloudStates.add(target);
        }
        target.url = url.trim();
        target.gameId = gameId;
        target.gameType = nz(gameType);
        target.gameName = nz(gameName);
        target.createTime = createTime;
        target.stateName = nz(stateName);
        target.fileName = nz(fileName);
        target.coreName = nz(coreName);
        target.coreVersion = coreVersion;
        return Reply.json(stateJson(target));
    }

    Reply states(Caller caller) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        JsonArray out = new JsonArray();
        state.cloudStates.stream()
                .filter(s -> s.userId == caller.user.id)
                .sorted(Comparator.comparingLong((CloudState s) -> -s.createTime))
                .forEach(s -> out.add(stateJson(s)));
        return Reply.json(out);
    }

    Reply deleteState(Caller caller, String webId) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        boolean removed = state.cloudStates.removeIf(s -> s.userId == caller.user.id && s.id.equals(nz(webId).trim()));
        return removed ? Reply.ok() : Reply.fail("存档不存在");
    }

    // ---------------------------------------------------------------- shared states

    Reply canShareState(Caller caller, long createTime) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        return Reply.bool(state.sharedStates.stream().noneMatch(s -> s.userId == caller.user.id && s.createTime == createTime));
    }

    /** shareState: StateManager sends (game id, system, game name, save time, state name, zip URL, description, core, core version, file base name). */
    Reply shareState(Caller caller, String gameId, String gameType, String gameName, long createTime, String stateName,
                     String url, String desc, String coreName, int coreVersion, String fileName) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        if (isBlank(url) || isBlank(gameId)) {
            return Reply.fail("存档信息不完整");
        }
        if (state.sharedStates.stream().anyMatch(s -> s.userId == caller.user.id && s.createTime == createTime)) {
            return Reply.bool(false);
        }
        SharedState s = new SharedState();
        s.id = String.valueOf(state.nextId++);
        s.userId = caller.user.id;
        s.gameId = gameId;
        s.gameType = nz(gameType);
        s.gameName = nz(gameName);
        s.createTime = createTime;
        s.sharedAt = now();
        s.stateName = nz(stateName);
        s.url = url.trim();
        s.desc = nz(desc);
        s.coreName = nz(coreName);
        s.coreVersion = coreVersion;
        s.fileName = nz(fileName);
        state.sharedStates.add(s);
        return Reply.ok();
    }

    /** getShareStateList: GameStateHolderShare sends (game id, page, pageSize, own open id). Newest first. */
    Reply sharedStates(Caller caller, String gameId, int page, int pageSize, String openId) {
        User viewer = viewer(caller, openId);
        List<SharedState> list = state.sharedStates.stream()
                .filter(s -> s.gameId.equals(nz(gameId).trim()))
                .sorted(Comparator.comparingLong((SharedState s) -> -s.sharedAt).thenComparingLong(s -> -s.createTime))
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (SharedState s : NetCoreData.page(list, page, pageSize)) {
            User author = userById(s.userId);
            JsonObject o = new JsonObject();
            o.addProperty("Id", s.id);
            o.addProperty("GameId", s.gameId);
            o.addProperty("GameName", s.gameName);
            o.addProperty("GameType", s.gameType);
            o.addProperty("StateName", s.stateName);
            o.addProperty("FileName", s.fileName);
            o.addProperty("Url", s.key != null ? cosUrl(s.key) : s.url);
            o.addProperty("CreateTime", s.createTime);
            o.addProperty("CoreName", s.coreName);
            o.addProperty("CoreVersion", s.coreVersion);
            o.addProperty("StateDesc", s.desc);
            o.addProperty("Good", s.good);
            o.addProperty("Bad", s.bad);
            o.addProperty("NickName", author == null ? "" : author.nickName);
            o.addProperty("HeadImg", author == null ? "" : author.headImg);
            o.addProperty("Type", viewer == null ? 0 : voteOf("state:" + s.id, viewer.id));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** commentShareState: GameStateHolderShare sends (shared state id, 1 good / 2 bad, own open id). */
    Reply voteState(Caller caller, String stateId, int vote) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        SharedState target = null;
        for (SharedState s : state.sharedStates) {
            if (s.id.equals(nz(stateId).trim())) {
                target = s;
            }
        }
        if (target == null) {
            return Reply.fail("存档不存在");
        }
        if (vote != 1 && vote != 2) {
            return Reply.fail("不支持的操作");
        }
        return castVote("state:" + target.id, target, caller.user.id, vote);
    }

    /** The user's vote (1 good, 2 bad) on the target, replacing an earlier one; the same vote again is refused. */
    private Reply castVote(String key, Voted target, int userId, int vote) {
        int previous = voteOf(key, userId);
        if (previous == vote) {
            return Reply.fail("您已经评价过了");
        }
        if (previous == 1) {
            target.good--;
        } else if (previous == 2) {
            target.bad--;
        }
        if (vote == 1) {
            target.good++;
        } else {
            target.bad++;
        }
        setVote(key, userId, vote);
        return Reply.ok();
    }

    private int voteOf(String target, int userId) {
        for (Vote v : state.votes) {
            if (v.target.equals(target) && v.userId == userId) {
                return v.vote;
            }
        }
        return 0;
    }

    private void setVote(String target, int userId, int vote) {
        for (Vote v : state.votes) {
            if (v.target.equals(target) && v.userId == userId) {
                v.vote = vote;
                return;
            }
        }
        Vote v = new Vote();
        v.target = target;
        v.userId = userId;
        v.vote = vote;
        state.votes.add(v);
    }

    /** The caller's user, else the user of the open id the app passed along (lists only). */
    private User viewer(Caller caller, String openId) {
        if (caller.user != null) {
            return caller.user;
        }
        return isBlank(openId) ? null : userByOpenId(openId.trim());
    }

    // ---------------------------------------------------------------- shared games

    /** shareGame: GameUploadDialog sends the upload bean's fields (see ShadowAPI.shareGame). New shares await review (status 0). */
    Reply shareGame(Caller caller, String dataId, String gameid, String orgname, String icon, String gamename,
                    String language, String filename, String system, String category, String needsize,
                    String description, String romFilePath, String[] screens, String[] files) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        if (isBlank(gamename) || isBlank(filename) || isBlank(romFilePath) || isBlank(gameid)) {
            return Reply.fail("游戏信息不完整");
        }
        EmuSystemId systemId = systemId(system);
        if (systemId == null) {
            return Reply.fail("未知的模拟器类型: " + system);
        }
        SharedGame game;
        if (isBlank(dataId)) {
            game = new SharedGame();
            game.dataId = String.valueOf(state.nextShareId++);
            game.userId = caller.user.id;
            state.sharedGames.add(game);
        } else {
            game = sharedGame(caller.user, dataId.trim());
            if (game == null) {
                return Reply.fail("分享记录不存在");
            }
        }
        game.gameid = gameid.trim();
        game.orgname = nz(orgname);
        game.icon = nz(icon);
        game.gamename = gamename.trim();
        game.language = nz(language);
        game.filename = filename.trim();
        game.system = systemId.name();
        game.category = nz(category);
        game.needsize = nz(needsize);
        game.description = nz(description);
        game.romFilePath = romFilePath.trim();
        game.screens = new ArrayList<>();
        if (screens != null) {
            for (String s : screens) {
                if (!isBlank(s)) {
                    game.screens.add(s);
                }
            }
        }
        game.files = new ArrayList<>();
        if (files != null) {
            for (String f : files) {
                if (!isBlank(f)) {
                    game.files.add(f);
                }
            }
        }
        if (game.files.isEmpty()) {
            game.files.add(game.romFilePath);
        }
        game.status = 0;
        game.remark = "";
        game.time = now();
        return Reply.ok();
    }

    Reply sharedGames(Caller caller, int page, int pageSize) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        List<SharedGame> mine = state.sharedGames.stream()
                .filter(g -> g.userId == caller.user.id)
                .sorted(Comparator.comparingLong((SharedGame g) -> -g.time))
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (SharedGame g : NetCoreData.page(mine, page, pageSize)) {
            JsonObject o = sharedGameJson(g);
            o.addProperty("fileurl", g.romFilePath);
            o.addProperty("startTime", 0);
            o.addProperty("status", g.status);
            o.addProperty("remark", g.remark);
            out.add(o);
        }
        return Reply.json(out);
    }

    Reply sharedGameInfo(Caller caller, String dataId) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        SharedGame g = sharedGame(caller.user, nz(dataId).trim());
        if (g == null) {
            return Reply.fail("分享记录不存在");
        }
        JsonObject o = sharedGameJson(g);
        o.addProperty("romFilePath", g.romFilePath);
        return Reply.json(o);
    }

    /** The fields of a shared game that its list and its detail both carry. */
    private JsonObject sharedGameJson(SharedGame g) {
        JsonObject o = new JsonObject();
        o.addProperty("DataId", g.dataId);
        o.addProperty("gameid", g.gameid);
        o.addProperty("orgname", g.orgname);
        o.addProperty("icon", g.icon);
        o.addProperty("gamename", g.gamename);
        o.addProperty("language", g.language);
        o.addProperty("filename", g.filename);
        o.addProperty("emulatorshortname", g.system);
        o.addProperty("categoryshortname", g.category);
        o.addProperty("needsize", g.needsize);
        o.add("screens", strings(g.screens));
        o.add("filelist", strings(g.files));
        o.addProperty("description", g.description);
        return o;
    }

    synchronized boolean review(String dataId, boolean approved, String remark) {
        for (SharedGame g : state.sharedGames) {
            if (g.dataId.equals(dataId)) {
                g.status = approved ? 1 : 2;
                g.remark = remark == null ? "" : remark;
                persist();
                return true;
            }
        }
        return false;
    }

    private SharedGame sharedGame(User owner, String dataId) {
        for (SharedGame g : state.sharedGames) {
            if (g.dataId.equals(dataId) && g.userId == owner.id) {
                return g;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- feedback and reports

    /** userFeedback: FeedbackActivity sends (title, contact, device, detail, image URLs or null). */
    Reply feedback(Caller caller, String title, String contact, String device, String detail, String[] images) {
        if (isBlank(contact)) {
            return Reply.fail("请留下联系方式");
        }
        if (isBlank(detail)) {
            return Reply.fail("请描述您碰到的具体问题");
        }
        Feedback f = new Feedback();
        f.userId = caller.user == null ? null : caller.user.id;
        f.title = nz(title);
        f.contact = contact.trim();
        f.device = isBlank(device) ? deviceName : device.trim();
        f.detail = detail.trim();
        if (images != null) {
            for (String i : images) {
                if (!isBlank(i)) {
                    f.images.add(i);
                }
            }
        }
        f.time = now();
        state.feedback.add(f);
        return Reply.ok();
    }

    /** addAccusationInfo: PlayerReportDialog sends (reported player id, reasons, uploaded image URLs joined by ","). */
    Reply report(Caller caller, String playerId, String reasons, String files) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        if (isBlank(playerId) || isBlank(reasons)) {
            return Reply.fail("举报信息不完整");
        }
        Report r = new Report();
        r.userId = caller.user.id;
        r.playerId = playerId.trim();
        r.reasons = reasons.trim();
        if (files != null) {
            for (String f : files.split(",")) {
                if (!f.trim().isEmpty()) {
                    r.files.add(f.trim());
                }
            }
        }
        r.time = now();
        state.reports.add(r);
        return Reply.ok();
    }

    synchronized String feedbackJson() {
        return gson.toJson(state.feedback);
    }

    synchronized String reportsJson() {
        return gson.toJson(state.reports);
    }

    // ---------------------------------------------------------------- configuration and update

    Reply configuration(String key) {
        if (isBlank(key)) {
            return Reply.fail("配置项不存在");
        }
        String k = key.trim();
        String override = settings().configOverrides.get(k);
        if (override != null) {
            return Reply.raw(override);
        }
        if (k.equals("online_server_addr")) {
            String property = System.getProperty("galdanix.lobby.addr");
            if (!isBlank(property)) {
                return Reply.raw(property.trim());
            }
        }
        JsonElement value = data.configItems.get(k);
        if (value == null || value.isJsonNull()) {
            return Reply.fail("配置项不存在: " + k);
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return Reply.raw(value.getAsString());
        }
        return Reply.json(value);
    }

    Reply checkUpdate() {
        Settings s = settings();
        JsonObject o = new JsonObject();
        if (s.newestCode != null) {
            o.addProperty("Code", s.newestCode);
            o.addProperty("No", versionName(s.newestCode));
            o.addProperty("Name", NetCoreData.str(data.updateNewer, "name", ""));
            o.addProperty("Content", NetCoreData.str(data.updateNewer, "content", ""));
            o.addProperty("Url", NetCoreData.str(data.updateNewer, "apk", ""));
            o.addProperty("IsMust", s.newestMust || (data.updateNewer.has("must") && data.updateNewer.get("must").getAsBoolean()));
            return Reply.json(o);
        }
        int code = (int) parseLong(clientVersion, data.updateCurrent.get("code").getAsInt());
        o.addProperty("Code", code);
        o.addProperty("No", versionName(code));
        o.addProperty("Name", NetCoreData.str(data.updateCurrent, "name", ""));
        o.addProperty("Content", NetCoreData.str(data.updateCurrent, "content", ""));
        o.addProperty("Url", "");
        o.addProperty("IsMust", false);
        return Reply.json(o);
    }

    /** 511 -> "5.1.1": one digit per part, as the app's own version name is built. */
    static String versionName(int code) {
        String digits = String.valueOf(Math.abs(code));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /** Temporary cloud-storage keys; the storage stand-in runs on the real clock. */
    Reply cloudCredentials() {
        long nowSeconds = System.currentTimeMillis() / 1000;
        JsonObject credentials = new JsonObject();
        credentials.addProperty("Token", randomHex(24));
        credentials.addProperty("TmpSecretId", "AKID" + randomHex(12));
        credentials.addProperty("TmpSecretKey", randomHex(16));
        JsonObject o = new JsonObject();
        o.addProperty("StartTime", nowSeconds);
        o.addProperty("ExpiredTime", nowSeconds + 1800);
        o.add("Credentials", credentials);
        return Reply.json(o);
    }

    Reply darkRoom(Caller caller) {
        Reply denied = needUser(caller);
        if (denied != null) {
            return denied;
        }
        JsonObject o = new JsonObject();
        o.addProperty("EndTime", "");
        o.addProperty("Type", 0);
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- promoted games

    Reply promotedList() {
        JsonArray out = new JsonArray();
        for (NetCoreData.Promoted p : data.promoted) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", p.id);
            o.addProperty("Code", p.code);
            o.addProperty("Title", p.title);
            o.addProperty("BannerImg", cosUrl(p.banner));
            out.add(o);
        }
        return Reply.json(out);
    }

    Reply promotedDetail(int id) {
        for (NetCoreData.Promoted p : data.promoted) {
            if (p.id == id) {
                JsonObject o = new JsonObject();
                o.addProperty("Code", p.code);
                o.addProperty("Title", p.title);
                o.addProperty("BannerImg", cosUrl(p.banner));
                o.addProperty("Description", p.description);
                o.addProperty("OtherImg", String.join(",", p.otherImages));
                o.addProperty("Sort", p.sort);
                o.addProperty("DownUrl", p.apk);
                o.addProperty("VersionNo", p.versionName + "_" + p.versionCode);
                o.addProperty("UpdateDate", p.updated);
                o.addProperty("PackageName", p.packageName);
                o.addProperty("Icon", cosUrl(p.icon));
                o.addProperty("FileSize", p.size);
                o.addProperty("DetailImg", cosUrl(p.detail));
                return Reply.json(o);
            }
        }
        return Reply.fail("推广游戏不存在");
    }

    // ---------------------------------------------------------------- products and orders

    Reply products(int group) {
        JsonElement list = data.productGroups.get(String.valueOf(group));
        return Reply.json(list == null ? new JsonArray() : list);
    }

    /** Orders stay unpaid (no payment provider here); a test may mark one paid. */
    Reply placeOrder(Caller caller, long productId, int payType, int payWay) {
        JsonObject product = null;
        for (Map.Entry<String, JsonElement> group : data.productGroups.entrySet()) {
            for (JsonElement e : group.getValue().getAsJsonArray()) {
                if (NetCoreData.str(e.getAsJsonObject(), "Id", "").equals(String.valueOf(productId))) {
                    product = e.getAsJsonObject();
                }
            }
        }
        if (product == null) {
            return Reply.fail("商品不存在");
        }
        Order order = new Order();
        long base = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())) * 1000;
        long utno = base + (state.nextId++ % 1000);
        while (order(utno) != null) {
            utno++;
        }
        order.utno = utno;
        order.productId = String.valueOf(productId);
        order.title = NetCoreData.str(product, "Title", "");
        order.price = NetCoreData.str(product, "Price", "0");
        order.payWay = payWay;
        order.payType = payType;
        order.userId = caller.user == null ? null : caller.user.id;
        order.time = now();
        state.orders.add(order);
        JsonObject o = new JsonObject();
        o.addProperty("UTNO", utno);
        o.addProperty("PayInfo", (payWay == 1 ? "alipays" : "weixin") + "://galdanix.pay/order?utno=" + utno
                + "&amount=" + order.price + "&payType=" + payType);
        return Reply.json(o);
    }

    Reply orderInfo(long utno) {
        Order order = order(utno);
        if (order == null) {
            return Reply.fail("订单不存在");
        }
        JsonObject o = new JsonObject();
        o.addProperty("UTNO", order.utno);
        o.addProperty("Paid", order.paid);
        return Reply.json(o);
    }

    synchronized boolean markPaid(long utno) {
        Order order = order(utno);
        if (order == null) {
            return false;
        }
        order.paid = true;
        persist();
        return true;
    }

    private Order order(long utno) {
        for (Order o : state.orders) {
            if (o.utno == utno) {
                return o;
            }
        }
        return null;
    }

    /** Supporters from the data plus users with paid orders, largest total first. */
    Reply rewardList() {
        Map<String, JsonObject> byUser = new LinkedHashMap<>();
        for (JsonElement e : data.supporters) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            byUser.put(o.get("UserId").getAsString(), o);
        }
        for (Order order : state.orders) {
            if (!order.paid || order.userId == null) {
                continue;
            }
            User user = userById(order.userId);
            JsonObject o = byUser.get(String.valueOf(order.userId));
            if (o == null) {
                o = new JsonObject();
                o.addProperty("UserId", order.userId);
                o.addProperty("NickName", user == null ? "" : user.nickName);
                o.addProperty("HeadImgVersion", user == null ? 0 : user.headImgVersion);
                o.addProperty("Amount", "0.00");
                byUser.put(String.valueOf(order.userId), o);
            }
            BigDecimal total = new BigDecimal(o.get("Amount").getAsString()).add(new BigDecimal(order.price));
            o.addProperty("Amount", total.setScale(2, RoundingMode.HALF_UP).toPlainString());
        }
        List<JsonObject> list = new ArrayList<>(byUser.values());
        list.sort(Comparator.comparing((JsonObject o) -> new BigDecimal(o.get("Amount").getAsString())).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return Reply.json(out);
    }

    // ---------------------------------------------------------------- test helpers

    synchronized String signInForTest(int loginType, String platformOpenId, String nickName) {
        loadPersistedOnce();
        Reply reply = signIn("test", platformOpenId, loginType, nickName, "", "");
        persist();
        return reply.isError() ? null : reply.body;
    }

    synchronized int userIdForToken(String token) {
        Caller caller = identify(token);
        return caller.user == null ? 0 : caller.user.id;
    }

    // ---------------------------------------------------------------- seeds

    private void seedCommunity() {
        JsonObject c = data.community;
        for (JsonElement e : c.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("Id").getAsInt();
            u.openId = NetCoreData.str(o, "OpenId", "");
            u.nickName = NetCoreData.str(o, "NickName", "");
            u.headImg = NetCoreData.str(o, "HeadImg", "");
            u.headImgVersion = o.has("HeadImgVersion") ? o.get("HeadImgVersion").getAsInt() : 0;
            u.headStamp = null;
            for (JsonElement b : o.getAsJsonArray("bindings")) {
                Binding binding = new Binding();
                binding.type = b.getAsJsonObject().get("Type").getAsInt();
                binding.account = NetCoreData.str(b.getAsJsonObject(), "AccountName", "");
                u.bindings.add(binding);
            }
            state.users.add(u);
        }
        for (JsonElement e : c.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment comment = new Comment();
            comment.id = state.nextId++;
            comment.gameId = o.get("game").getAsInt();
            comment.userId = o.get("user").getAsInt();
            comment.content = NetCoreData.str(o, "content", "");
            comment.time = NetCoreData.str(o, "time", "");
            state.comments.add(comment);
            for (JsonElement re : o.getAsJsonArray("replies")) {
                JsonObject ro = re.getAsJsonObject();
                CommentReply r = new CommentReply();
                r.id = state.nextId++;
                r.commentId = comment.id;
                r.userId = ro.get("user").getAsInt();
                r.toUserId = ro.has("to") ? ro.get("to").getAsInt() : null;
                r.content = NetCoreData.str(ro, "content", "");
                r.time = NetCoreData.str(ro, "time", "");
                state.replies.add(r);
            }
        }
        for (JsonElement e : c.getAsJsonArray("cheats")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject info = new JsonObject();
            info.addProperty("name", NetCoreData.str(o, "name", ""));
            info.add("cheatItems", o.getAsJsonArray("items").deepCopy());
            SharedCheat cheat = new SharedCheat();
            cheat.id = state.nextId++;
            cheat.gameId = o.get("game").getAsInt();
            cheat.userId = o.get("user").getAsInt();
            cheat.name = NetCoreData.str(o, "name", "");
            cheat.code = Base64.getEncoder().encodeToString(info.toString().getBytes(StandardCharsets.UTF_8));
            cheat.hash = NetCoreData.md5(info.toString());
            cheat.good = o.has("good") ? o.get("good").getAsInt() : 0;
            cheat.bad = o.has("bad") ? o.get("bad").getAsInt() : 0;
            cheat.time = NetCoreData.str(o, "time", "");
            state.cheats.add(cheat);
        }
        for (JsonElement e : c.getAsJsonArray("states")) {
            JsonObject o = e.getAsJsonObject();
            NetCoreData.Game game = data.gameById(o.get("game").getAsInt());
            if (game == null) {
                continue;
            }
            SharedState s = new SharedState();
            s.id = String.valueOf(state.nextId++);
            s.userId = o.get("user").getAsInt();
            s.gameId = game.gameid;
            s.gameName = game.name;
            s.gameType = game.system;
            s.stateName = NetCoreData.str(o, "stateName", "");
            s.fileName = NetCoreData.str(o, "fileName", "");
            s.key = NetCoreData.str(o, "key", "");
            s.createTime = o.get("createTime").getAsLong();
            s.sharedAt = s.createTime;
            s.coreName = NetCoreData.str(o, "coreName", "");
            s.coreVersion = o.has("coreVersion") ? o.get("coreVersion").getAsInt() : 1;
            s.desc = NetCoreData.str(o, "desc", "");
            s.good = o.has("good") ? o.get("good").getAsInt() : 0;
            s.bad = o.has("bad") ? o.get("bad").getAsInt() : 0;
            state.sharedStates.add(s);
        }
    }

    // ---------------------------------------------------------------- persistence

    private File stateFile() {
        try {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            if (app == null) {
                return null;
            }
            return new File(new File(app.getFilesDir(), "galdanix_netcore"), "backend_state.json");
        } catch (Throwable t) {
            return null;
        }
    }

    private void loadPersistedOnce() {
        if (loadedFromDisk || !settings().persist) {
            return;
        }
        File file = stateFile();
        if (file == null) {
            return;
        }
        loadedFromDisk = true;
        if (!file.isFile()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            State loaded = gson.fromJson(reader, State.class);
            if (loaded != null) {
                state = loaded;
            }
        } catch (Exception e) {
            System.err.println("[GaldaNixNetCore stand-in] ignoring unreadable state " + file + ": " + e);
        }
    }

    private void persist() {
        if (!settings().persist) {
            return;
        }
        File file = stateFile();
        if (file == null) {
            return;
        }
        loadedFromDisk = true;
        try {
            Files.createDirectories(file.getParentFile().toPath());
            File temp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(state, writer);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("[GaldaNixNetCore stand-in] could not persist state to " + file + ": " + e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private User userById(int id) {
        for (User u : state.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private User userByOpenId(String openId) {
        for (User u : state.users) {
            if (u.openId.equals(openId)) {
                return u;
            }
        }
        return null;
    }

    private User userByBinding(int type, String account) {
        for (User u : state.users) {
            for (Binding b : u.bindings) {
                if (b.type == type && b.account.equals(account)) {
                    return u;
                }
            }
        }
        return null;
    }

    private AuthCode findCode(String code) {
        long now = now();
        for (AuthCode c : state.authCodes) {
            if (c.code.equals(code) && c.expires > now) {
                return c;
            }
        }
        return null;
    }

    private void dropExpiredCodes() {
        long now = now();
        state.authCodes.removeIf(c -> c.expires <= now);
    }

    private static EmuSystemId systemId(String system) {
        if (isBlank(system)) {
            return null;
        }
        for (EmuSystemId id : EmuSystemId.values()) {
            if (id.name().equalsIgnoreCase(system.trim())) {
                return id;
            }
        }
        return null;
    }

    private static JsonArray strings(List<String> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return NetCoreData.hex(b);
    }

    /**
     * The app's clock: under Robolectric the app's System.currentTimeMillis() is the looper's fake
     * clock, and AuthInfo compares the token times with it, so expiries are kept on that clock (a
     * test moves it with ShadowSystemClock.advanceBy). Display times and order numbers use the
     * real clock, as DateUtil's LocalDateTime.now() does.
     */
    static long now() {
        try {
            return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        } catch (Throwable t) {
            return System.currentTimeMillis();
        }
    }

    /** Time as the app's AuthInfo parses it: yyyy-MM-dd HH:mm:ss in Asia/Shanghai. */
    static String serverTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(SERVER_ZONE);
        return format.format(new Date(millis));
    }

    /** Comment times as DateUtil parses them: ISO local date-time in the device's zone. */
    static String localTime() {
        return LocalDateTime.now().format(LOCAL_TIME);
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String cut(String s, int codePoints) {
        if (s.codePointCount(0, s.length()) <= codePoints) {
            return s;
        }
        return s.substring(0, s.offsetByCodePoints(0, codePoints));
    }
}
