// Stand-in for Umeng Share (not served): a local share/sign-in service. Every platform counts as installed, and signing in answers a fixed local account for the platform, whose avatar (a plain square) is served by the cloud-storage stand-in's loopback server.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMShareAPI {

    /**
     * The action number passed to UMAuthListener for a user info request.
     */
    private static final int ACTION_GET_PLATFORM_INFO = 2;

    /** The cloud-storage stand-in's bucket that holds the platforms' avatars. */
    private static final String AVATAR_BUCKET = "sns-avatars";
    private static final int AVATAR_COLOUR = 0xFF3F8FD2;

    private static UMShareAPI instance;

    private Handler mainHandler;
    private UMShareConfig shareConfig = new UMShareConfig();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return platform != null;
    }

    public void setShareConfig(UMShareConfig config) {
        this.shareConfig = config != null ? config : new UMShareConfig();
    }

    /**
     * Answers the listener later on the main thread: onStart, then onComplete with the local
     * account of that platform. The account id is the same every time for a platform, e.g.
     * "local-qq-user" for QQ, and is given under uid, openid and unionid; iconurl is the
     * account's avatar on the loopback server.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler().post(() -> {
            if (platform == null) {
                listener.onError(null, ACTION_GET_PLATFORM_INFO, new IllegalArgumentException("no platform given"));
                return;
            }
            listener.onStart(platform);
            listener.onComplete(platform, ACTION_GET_PLATFORM_INFO, localAccount(platform));
        });
    }

    private static Map<String, String> localAccount(SHARE_MEDIA platform) {
        String name = platform.name().toLowerCase(Locale.ROOT);
        String id = "local-" + name + "-user";
        Map<String, String> account = new HashMap<>();
        account.put("uid", id);
        account.put("openid", id);
        account.put("unionid", id);
        account.put("name", "Local " + name + " user");
        account.put("gender", "\u7537"); // "male"
        account.put("iconurl", avatarUrl(name + "/" + id + ".png"));
        account.put("accessToken", "local-" + name + "-token");
        return account;
    }

    /**
     * Stores the avatar, a plain square, under the key in the avatar bucket and answers its http
     * URL ("" when it can't be stored).
     */
    private static String avatarUrl(String key) {
        Bitmap square = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        square.eraseColor(AVATAR_COLOUR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            return new CosXmlService(null, null, null).putObject(new PutObjectRequest(AVATAR_BUCKET, key, png.toByteArray()), null).accessUrl;
        } catch (CosXmlClientException e) {
            return "";
        }
    }

    /**
     * Nothing to do: the stand-in never opens another app, so no result comes back.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Drops any answers not yet delivered.
     */
    public void release() {
        mainHandler().removeCallbacksAndMessages(null);
    }

    /**
     * The handler follows the current main looper, which a test host may replace between runs.
     */
    private synchronized Handler mainHandler() {
        Looper main = Looper.getMainLooper();
        if (mainHandler == null || mainHandler.getLooper() != main) {
            mainHandler = new Handler(main);
        }
        return mainHandler;
    }
}
