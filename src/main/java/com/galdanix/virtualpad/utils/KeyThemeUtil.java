/*
 * Resolves the virtual gamepad skin for one handler type and theme name: button images, background
 * bitmaps, a font and a string-keyed config. The constructor builds two name tables, makes sure
 * the KeyTheme folder under the app's files directory exists, then calls reset. Reset picks the
 * theme directory and loads key_theme_config.json, falling back to two default font colours.
 * Button images are looked up by name in this order: a PNG in the theme directory, then the PNG of
 * an alias name, then a packaged drawable, and each result is cached under the requested name.
 * Config edits stay in memory until saveConfig writes them back as JSON, and the font is loaded
 * lazily and kept until refreshKeyThemeFont or reset.
 */
package com.galdanix.virtualpad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.core.utils.OsdFontUtils;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.R;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class KeyThemeUtil {
    private static final String TAG = "KeyThemeUtil";
    private static final String CONFIG_BACKGROUND_PORTRAIT = "key_theme_background_portrait";
    private static final String CONFIG_BACKGROUND_PORTRAIT_2 = "key_theme_background_portrait_2";
    private static final String CONFIG_BACKGROUND_LANDSCAPE = "key_theme_background_landscape";
    private static final String CONFIG_BACKGROUND_LANDSCAPE_2 = "key_theme_background_landscape_2";
    public static final String CONFIG_FONT_NAME = "key_theme_font";
    private static final String CONFIG_FILE_NAME = "key_theme_config.json";
    private final Context mContext;
    /**
     * Packaged drawable ids per image name; a value of 0 means there is no packaged fallback, so
     * that name can only come from a theme file.
     */
    private final Map<String, Integer> resourceMap = new HashMap<>();
    /**
     * Keyed by the requested name, not the alias, so "stick_r_main" and "stick_main" get separate
     * entries even when both come from the same file.
     */
    private final Map<String, Bitmap> resourceCacheMap = new HashMap<>();
    /**
     * Alias from a name variant to a base name whose theme PNG is used when the variant has no
     * file of its own.
     */
    private final Map<String, String> friendlyResourceMap = new HashMap<>();
    private String currentThemeName;
    private boolean hasTwoScreen;
    private String handlerType;
    /**
     * Replaced wholesale by resetConfig or by the JSON load; updateConfig and setFontColor change
     * it in place.
     */
    private Map<String, String> keyThemeConfig;
    /**
     * An empty string means no theme is selected; the getters check it and return null, false or
     * the default font.
     */
    private String keyThemeDir = "";
    private String keyThemeRootDir;
    private Typeface keyThemeFont;

    /**
     * initKeyThemeRootPath must run before reset, because loadKeyThemeConfig builds the theme
     * directory from keyThemeRootDir.
     */
    public KeyThemeUtil(Context context, String handlerType, String currentThemeName) {
        this.mContext = context;
        this.currentThemeName = currentThemeName;
        this.buildResourceMap();
        this.buildFriendlyResourceMap();
        this.initKeyThemeRootPath();
        this.reset(handlerType);
    }

    /**
     * handlerType must be non-null, since reset and the support checks call equals on it.
     */
    public void reset(String handlerType) {
        this.handlerType = handlerType;
        this.reset();
    }

    /**
     * Only stores the name; the directory, config and caches change on the next reset call.
     */
    public void setCurrentThemeName(String currentThemeName) {
        this.currentThemeName = currentThemeName;
    }

    public String getCurrentThemeName() {
        return this.currentThemeName;
    }

    /**
     * hasTwoScreen is true only for "3ds" and "nds". Defaults are installed before loading, so
     * they remain whenever no config file is found.
     */
    public void reset() {
        this.hasTwoScreen = this.handlerType.equals("3ds") || this.handlerType.equals("nds");
        this.resourceCacheMap.clear();
        this.keyThemeDir = "";
        this.keyThemeFont = null;
        this.resetConfig();
        this.loadKeyThemeConfig();
    }

    /**
     * False only for the "dos" handler type.
     */
    public boolean supportCustomButtonThemeImport() {
        return !this.handlerType.equals("dos");
    }

    /**
     * In memory only; nothing is written until saveConfig.
     */
    public void updateConfig(String key, String value) {
        this.keyThemeConfig.put(key, value);
    }

    /**
     * Example: portrait on "nds" gives "key_theme_background_portrait_2"; portrait on any
     * one-screen type gives "key_theme_background_portrait".
     */
    public String getBackgroundName(boolean isPortrait) {
        if (isPortrait) {
            return this.hasTwoScreen ? CONFIG_BACKGROUND_PORTRAIT_2 : CONFIG_BACKGROUND_PORTRAIT;
        } else {
            return this.hasTwoScreen ? CONFIG_BACKGROUND_LANDSCAPE_2 : CONFIG_BACKGROUND_LANDSCAPE;
        }
    }

    public Bitmap getBackground(boolean isPortrait) {
        if (this.keyThemeDir.isEmpty()) {
            return null;
        }
        // A file name prefix match, so any extension is accepted; the first match in listAllFiles
        // order wins.
        String backgroundPath = com.galdanix.runtime.utils.FileUtil.listAllFiles(this.getCurrentKeyThemeSavePath()).stream()
                .filter(path -> com.galdanix.runtime.utils.FileUtil.getFileName(path).startsWith(this.getBackgroundName(isPortrait)))
                .findFirst()
                .orElse(null);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, so callers must
        // handle null even when hasBackground is true.
        return backgroundPath == null ? null : BitmapFactory.decodeFile(backgroundPath);
    }

    /**
     * Runs the same search as getBackground without decoding, so true only means a matching file
     * name exists.
     */
    public boolean hasBackground(boolean isPortrait) {
        if (this.keyThemeDir.isEmpty()) {
            return false;
        }
        String backgroundPath = com.galdanix.runtime.utils.FileUtil.listAllFiles(this.getCurrentKeyThemeSavePath()).stream()
                .filter(path -> com.galdanix.runtime.utils.FileUtil.getFileName(path).startsWith(this.getBackgroundName(isPortrait)))
                .findFirst()
                .orElse(null);
        return backgroundPath != null;
    }

    private void initKeyThemeRootPath() {
        // Resolves to <filesDir>/KeyTheme; every theme directory is built under it.
        this.keyThemeRootDir = new File(this.mContext.getFilesDir().getPath(), "KeyTheme").getAbsolutePath();
        if (!com.galdanix.runtime.utils.FileUtil.isFileExist(this.keyThemeRootDir)) {
            com.galdanix.runtime.utils.FileUtil.createFullPath(this.keyThemeRootDir);
        }
    }

    public String getThemeRootDir() {
        return this.keyThemeRootDir;
    }

    /**
     * Empty string when no theme is selected.
     */
    public String getCurrentKeyThemeSavePath() {
        return this.keyThemeDir;
    }

    private void resetConfig() {
        // Default font colours, used when there is no config file or the file parses to nothing.
        this.keyThemeConfig = new HashMap<String, String>() {
            {
                this.put("fontColorNormal", "#c2c2c2");
                this.put("fontColorPressed", "#00ff7c");
            }
        };
    }

    private void loadKeyThemeConfig() {
        if (TextUtils.isEmpty(this.currentThemeName)) {
            this.keyThemeDir = "";
            return;
        }

        // The "custom" theme is kept per handler type, for example <root>/custom/nds; any other
        // name maps to <root>/<name>, shared by all handler types.
        if (this.currentThemeName.equals("custom")) {
            this.keyThemeDir = this.keyThemeRootDir + "/custom/" + this.handlerType;
        } else {
            this.keyThemeDir = this.keyThemeRootDir + "/" + this.currentThemeName;
        }

        String themeConfigPath = this.keyThemeDir + "/" + CONFIG_FILE_NAME;
        // When the file is missing, the defaults set by resetConfig stay in place.
        if (com.galdanix.runtime.utils.FileUtil.isFileExist(themeConfigPath)) {
            String jsonConfig = com.galdanix.runtime.utils.FileUtil.getFileContent(themeConfigPath);
            Gson gson = new Gson();
            this.keyThemeConfig = gson.fromJson(jsonConfig, new TypeToken<Map<String, String>>() {
            }.getType());
            // Gson yields null for empty content; either case restores the defaults. A non-empty
            // config without the colour keys is kept as it is, so getFontColor can then return
            // null.
            if (this.keyThemeConfig == null || this.keyThemeConfig.isEmpty()) {
                this.resetConfig();
            }
        }
    }

    /**
     * Does nothing without a theme directory; otherwise writes the whole map as JSON to
     * key_theme_config.json in that directory.
     */
    public void saveConfig() {
        if (TextUtils.isEmpty(this.keyThemeDir) || this.keyThemeConfig == null) {
            return;
        }
        String keyThemeConfigPath = this.keyThemeDir + "/" + CONFIG_FILE_NAME;
        Gson gson = new Gson();
        String jsonConfig = gson.toJson(this.keyThemeConfig);
        FileUtil.writeBytesToFile(jsonConfig.getBytes(), keyThemeConfigPath);
    }

    /**
     * Clears the cached font so the next getFont call reloads it from disk.
     */
    public void refreshKeyThemeFont() {
        this.keyThemeFont = null;
    }

    /**
     * Cached after the first call. The default typeface is used when no theme is selected or no
     * file name starts with key_theme_font; otherwise the first matching file is loaded.
     */
    public Typeface getFont() {
        if (this.keyThemeFont != null) {
            return this.keyThemeFont;
        }
        if (TextUtils.isEmpty(this.keyThemeDir)) {
            this.keyThemeFont = OsdFontUtils.loadDefaultTypeface(this.mContext);
            return this.keyThemeFont;
        }
        String fontPath = com.galdanix.runtime.utils.FileUtil.listAllFiles(this.keyThemeDir).stream()
                .filter(filePath -> com.galdanix.runtime.utils.FileUtil.getFileName(filePath).startsWith(CONFIG_FONT_NAME))
                .findFirst()
                .orElse(null);
        if (fontPath == null || !com.galdanix.runtime.utils.FileUtil.isFileExist(fontPath)) {
            this.keyThemeFont = OsdFontUtils.loadDefaultTypeface(this.mContext);
        } else {
            this.keyThemeFont = Typeface.createFromFile(fontPath);
        }
        return this.keyThemeFont;
    }

    /**
     * Only the "r" and "ir" stick variants and the "r" dpad variants have aliases; every other
     * name has only its own file and drawable.
     */
    private void buildFriendlyResourceMap() {
        this.friendlyResourceMap.put("stick_r_main", "stick_main");
        this.friendlyResourceMap.put("stick_ir_main", "stick_main");
        this.friendlyResourceMap.put("stick_r_main_pressed", "stick_main_pressed");
        this.friendlyResourceMap.put("stick_ir_main_pressed", "stick_main_pressed");
        this.friendlyResourceMap.put("stick_r_main_range", "stick_main_range");
        this.friendlyResourceMap.put("stick_ir_main_range", "stick_main_range");
        this.friendlyResourceMap.put("stick_r_main_range_pressed", "stick_main_range_pressed");
        this.friendlyResourceMap.put("stick_ir_main_range_pressed", "stick_main_range_pressed");
        this.friendlyResourceMap.put("dpad_r_one_left", "dpad_one_left");
        this.friendlyResourceMap.put("dpad_r_one_left_pressed", "dpad_one_left_pressed");
    }

    /**
     * The "r" and "ir" variants point at the same packaged drawables as their base names.
     */
    private void buildResourceMap() {
        this.resourceMap.put("stick_main", R.drawable.stick_main);
        this.resourceMap.put("stick_r_main", R.drawable.stick_main);
        this.resourceMap.put("stick_ir_main", R.drawable.stick_main);
        this.resourceMap.put("stick_main_pressed", 0);
        this.resourceMap.put("stick_r_main_pressed", 0);
        this.resourceMap.put("stick_ir_main_pressed", 0);
        this.resourceMap.put("stick_main_range", R.drawable.stick_main_range);
        this.resourceMap.put("stick_r_main_range", R.drawable.stick_main_range);
        this.resourceMap.put("stick_ir_main_range", R.drawable.stick_main_range);
        this.resourceMap.put("stick_main_range_pressed", 0);
        this.resourceMap.put("stick_r_main_range_pressed", 0);
        this.resourceMap.put("stick_ir_main_range_pressed", 0);
        this.resourceMap.put("dpad_one_left", R.drawable.dpad_one_left);
        this.resourceMap.put("dpad_r_one_left", R.drawable.dpad_one_left);
        this.resourceMap.put("dpad_one_left_pressed", R.drawable.dpad_one_left_pressed);
        this.resourceMap.put("dpad_r_one_left_pressed", R.drawable.dpad_one_left_pressed);
        this.resourceMap.put("dpad64_one_left", R.drawable.dpad64_one_left);
        this.resourceMap.put("dpad64_one_left_pressed", R.drawable.dpad64_one_left_pressed);
        this.resourceMap.put("button_select", R.drawable.button_select);
        this.resourceMap.put("button_select_pressed", R.drawable.button_select_pressed);
        this.resourceMap.put("button_start", R.drawable.button_start);
        this.resourceMap.put("button_start_pressed", R.drawable.button_start_pressed);
        this.resourceMap.put("button_empty", R.drawable.button_empty);
        this.resourceMap.put("button_empty_pressed", R.drawable.button_empty_pressed);
        this.resourceMap.put("button_l", R.drawable.button_l);
        this.resourceMap.put("button_l_pressed", R.drawable.button_l_pressed);
        this.resourceMap.put("button_r", R.drawable.button_r);
        this.resourceMap.put("button_r_pressed", R.drawable.button_r_pressed);
        this.resourceMap.put("button_zl", R.drawable.button_zl);
        this.resourceMap.put("button_zl_pressed", R.drawable.button_zl_pressed);
        this.resourceMap.put("button_zr", R.drawable.button_zr);
        this.resourceMap.put("button_zr_pressed", R.drawable.button_zr_pressed);
        this.resourceMap.put("button_ps_a", R.drawable.button_ps_a);
        this.resourceMap.put("button_ps_a_pressed", R.drawable.button_ps_a_pressed);
        this.resourceMap.put("button_ps_b", R.drawable.button_ps_b);
        this.resourceMap.put("button_ps_b_pressed", R.drawable.button_ps_b_pressed);
        this.resourceMap.put("button_ps_x", R.drawable.button_ps_x);
        this.resourceMap.put("button_ps_x_pressed", R.drawable.button_ps_x_pressed);
        this.resourceMap.put("button_ps_y", R.drawable.button_ps_y);
        this.resourceMap.put("button_ps_y_pressed", R.drawable.button_ps_y_pressed);
        this.resourceMap.put("button_close", R.drawable.button_close);
        this.resourceMap.put("button_close_pressed", R.drawable.button_close_pressed);
        this.resourceMap.put("button_plus", R.drawable.button_plus);
        this.resourceMap.put("button_plus_pressed", R.drawable.button_plus_pressed);
        this.resourceMap.put("button_home", R.drawable.button_home);
        this.resourceMap.put("button_home_pressed", R.drawable.button_home_pressed);
        this.resourceMap.put("button_minus", R.drawable.button_minus);
        this.resourceMap.put("button_minus_pressed", R.drawable.button_minus_pressed);
    }

    /**
     * Returns null when the loaded JSON config lacks the key.
     */
    public String getFontColor(boolean isPressed) {
        return isPressed ? this.keyThemeConfig.get("fontColorPressed") : this.keyThemeConfig.get("fontColorNormal");
    }

    public void setFontColor(boolean isPressed, String color) {
        String configKey = isPressed ? "fontColorPressed" : "fontColorNormal";
        this.keyThemeConfig.put(configKey, color);
    }

    /**
     * A name missing from resourceMap gets id 0, so only a theme file can supply it.
     */
    public Bitmap getKeyButtonDrawable(String name) {
        int defaultResourceId = this.resourceMap.containsKey(name) ? this.resourceMap.get(name) : 0;
        return this.loadBitmapFromResource(name, defaultResourceId);
    }

    /**
     * Checks only the exact "<name>.png"; it does not follow aliases the way getKeyButtonDrawable
     * does.
     */
    public boolean isDrawableExistInLocal(String name) {
        if (TextUtils.isEmpty(this.keyThemeDir)) {
            return false;
        }
        return com.galdanix.runtime.utils.FileUtil.isFileExist(this.keyThemeDir + "/" + name + ".png");
    }

    /**
     * Drops one cached bitmap so the next getKeyButtonDrawable call reads it from disk again, for
     * example after a theme image is replaced.
     */
    public void cleanResourceCache(String name) {
        this.resourceCacheMap.remove(name);
    }

    public void cleanAllResourceCache() {
        this.resourceCacheMap.clear();
    }

    /**
     * Returns null when no theme is selected or "<name>.png" is absent; decodeFile can also return
     * null for an unreadable file.
     */
    private Bitmap loadBitmapFromFile(String name) {
        Bitmap bitmap;
        if (!TextUtils.isEmpty(this.keyThemeDir)) {
            String themeResourcePath = this.keyThemeDir + "/" + name + ".png";
            if (com.galdanix.runtime.utils.FileUtil.isFileExist(themeResourcePath)) {
                bitmap = BitmapFactory.decodeFile(themeResourcePath);
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Worked cases. "stick_r_main" with only stick_main.png in the theme: its own file is missing,
     * the alias file is found, and it is cached under "stick_r_main". With no theme files it falls
     * back to R.drawable.stick_main. "stick_r_main_pressed" with no files has id 0, so it returns
     * null without caching and is looked up again on every call.
     */
    private Bitmap loadBitmapFromResource(String name, int defaultResourceId) {
        Bitmap bitmap;
        if (this.resourceCacheMap.containsKey(name)) {
            return this.resourceCacheMap.get(name);
        }
        bitmap = this.loadBitmapFromFile(name);
        if (bitmap != null) {
            this.resourceCacheMap.put(name, bitmap);
            return bitmap;
        }
        String mappedName = this.friendlyResourceMap.get(name);
        if (mappedName != null) {
            bitmap = this.loadBitmapFromFile(mappedName);
        }
        if (bitmap != null) {
            this.resourceCacheMap.put(name, bitmap);
            return bitmap;
        }
        // Fallback to packaged resources via Android resource system.
        if (defaultResourceId != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the image's own pixel size instead of scaling it to the screen density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), defaultResourceId, options);
            this.resourceCacheMap.put(name, bitmap);
            return bitmap;
        }
        return null;
    }

    /**
     * Builds the config key from the lower-cased key name, for example "A" gives
     * "a_drawable_index", and parses the value as an int. A missing key leaves the display info
     * unchanged. Any exception, such as a non-numeric value, is logged and swallowed.
     */
    public void setupDrawableIndex(EmuKeyProperties emuKeyProperties, EmuKeyPropertyDisplayInfo emuKeyPropertyDisplayInfo) {
        String drawableIndexKey;
        try {
            drawableIndexKey = emuKeyProperties.getName().toLowerCase() + "_drawable_index";
            if (!this.keyThemeConfig.containsKey(drawableIndexKey)) {
                return;
            }
            int index = Integer.parseInt(Objects.requireNonNull(this.keyThemeConfig.get(drawableIndexKey)));
            emuKeyPropertyDisplayInfo.setDrawableIndex(index);
        } catch (Exception e) {
            PLogger.error("EmuKeyPropertyDisplayInfo", "setupDrawableIndex", e);
        }
    }

    /**
     * False only for the "pcsx2" handler type.
     */
    public boolean supportCustomBackgroundImage() {
        return !this.handlerType.equals("pcsx2");
    }

}
