/*
 * Keeps the signed-in user's info and auth data and persists them encrypted. save turns the object
 * into JSON with Gson and encrypts it with AES-GCM under a key held in the Android Keystore. The
 * per-install ID is bound in as additional authenticated data, and the Base64 result is stored in
 * MMKV "user_info" under "user_cookie". load reverses these steps and drops the record once both
 * tokens have expired. Failures end in clear, which stores an empty string that load treats as no
 * cookie.
 */
package com.galdanix.main.entitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class UserCookie {
    /**
     * Gson maps instance fields by name, so the JSON keys are "User" and "Auth"; it skips the
     * static constants below.
     */
    private UserInfo User;
    private AuthInfo Auth;

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "galdanix_user_cookie_key";
    private static final String AES_GCM_ALGO = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LEN = 128;

    /**
     * Creates a random UUID once and keeps it in the "device_identity" preferences. Because it is
     * the AAD for both encrypt and decrypt, a changed or wiped ID makes the tag check fail, and
     * load then clears the cookie.
     */
    private static String getInstallId() {
        SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("device_identity", Context.MODE_PRIVATE);
        String id = sp.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public UserInfo getUser() {
        return User;
    }

    public UserCookie setUser(UserInfo user) {
        User = user;
        return this;
    }

    public AuthInfo getAuth() {
        return Auth;
    }

    public UserCookie setAuth(AuthInfo auth) {
        Auth = auth;
        return this;
    }

    /**
     * Any failure while encoding or encrypting clears the stored cookie instead of keeping the old
     * one. The object is returned either way, for chaining.
     */
    public UserCookie save() {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(this);
            MMKV kv = MMKVUtils.MMKVWithName("user_info");
            kv.encode("user_cookie", encrypt(json));
        } catch (Exception e) {
            clear();
        }
        return this;
    }

    public static UserCookie load() {
        MMKV kv = MMKVUtils.MMKVWithName("user_info");
        String cipheredCookie = kv.decodeString("user_cookie", null);
        if (TextUtils.isEmpty(cipheredCookie)) {
            return null;
        } else {
            try {
                String plain = decrypt(cipheredCookie);
                if (plain == null) {
                    return null;
                }
                com.google.gson.Gson gson = new com.google.gson.Gson();
                UserCookie userCookie = gson.fromJson(plain, UserCookie.class);
                // A cookie with no user yields null but stays stored. One whose access and refresh
                // tokens have both expired is wiped. A null Auth still returns the cookie.
                if (userCookie != null && userCookie.getUser() != null) {
                    AuthInfo auth = userCookie.getAuth();
                    if (auth != null && auth.isTokenExpired() && auth.isRefreshTokenExpired()) {
                        clear();
                        return null;
                    }
                    return userCookie;
                }
                return null;
            } catch (Exception e) {
                clear();
                return null;
            }
        }
    }

    public static void clear() {
        MMKV kv = MMKVUtils.MMKVWithName("user_info");
        kv.encode("user_cookie", "");
    }

    /**
     * ks.load(null) must run before the store can be queried. The first call creates a 256-bit AES
     * key limited to GCM with no padding and no user authentication; later calls return that key
     * by its alias.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        } else {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            android.security.keystore.KeyGenParameterSpec spec = new android.security.keystore.KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setKeySize(256)
             .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
             .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
             .setUserAuthenticationRequired(false)
             .build();
            keyGen.init(spec);
            return keyGen.generateKey();
        }
    }

    /**
     * Calling init without parameters lets the provider choose the IV, which is read back and put
     * in front of the output. The result is Base64 of the IV followed by the ciphertext with its
     * tag appended.
     */
    private static String encrypt(String plain) throws Exception {
        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance(AES_GCM_ALGO);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] aad = getInstallId().getBytes(StandardCharsets.UTF_8);
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    private static String decrypt(String cipheredB64) throws Exception {
        byte[] combined = Base64.decode(cipheredB64, Base64.NO_WRAP);
        // The first 12 bytes are read as the IV that encrypt prepended. For a 40-byte input the IV
        // is bytes 0–11, and the other 28 bytes, including the 16-byte tag, go to doFinal. Shorter
        // input returns null.
        if (combined.length < 12) {
            return null;
        }
        byte[] iv = new byte[12];
        byte[] cipherText = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        System.arraycopy(combined, iv.length, cipherText, 0, cipherText.length);
        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance(AES_GCM_ALGO);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LEN, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        // The same install ID must be supplied as AAD before doFinal, or tag verification throws
        // AEADBadTagException.
        byte[] aad = getInstallId().getBytes(StandardCharsets.UTF_8);
        cipher.updateAAD(aad);
        byte[] plainBytes = cipher.doFinal(cipherText);
        return new String(plainBytes, StandardCharsets.UTF_8);
    }
}
