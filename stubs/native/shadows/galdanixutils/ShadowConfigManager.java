// Stand-in for the GaldaNixUtils native library (ConfigManager's natives), as a Robolectric shadow: core options per core from stubs/data/coreconfig/<core>.json, edited in memory and saved as JSON per core and per game.
package shadows.galdanixutils;

import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One core is loaded at a time, for all games (gameName empty) or for one game. The value of an
 * option is, from weakest to strongest: the default of the data file, the core-wide setting
 * (config/core.json) and, for a game, the game's setting (config/games/<game>.json).
 * Edits stay in memory until saveConfig writes the loaded scope's file, which keeps only the
 * values that differ from the scope below it. The files live in the core's data folder
 * (FileDirectoryManager.getCoreSystemPath(core) + "/config"); an ACTION option's folder is
 * relative to that data folder.
 */
@Implements(ConfigManager.class)
public class ShadowConfigManager {

    private static final String[] TYPES = {"LIST", "BOOLEAN", "RANGE", "ACTION"};

    private static String coreName;
    private static String gameName;
    private static List<OptionDef> options;
    /** Values the loaded scope falls back to (defaults, plus the core-wide ones for a game). */
    private static Map<String, String> base;
    private static Map<String, String> current;

    @Implementation
    protected static long init(ConfigManager instance) {
        return 1;
    }

    @Implementation
    protected CoreConfig[] getCoreConfigs() {
        synchronized (ShadowConfigManager.class) {
            if (options == null) {
                return null;
            }
            return toCoreConfigs(options, current);
        }
    }

    @Implementation
    protected boolean loadCoreConfigs(String coreName, String gameName) {
        synchronized (ShadowConfigManager.class) {
            List<OptionDef> loaded = loadOptions(coreName);
            if (loaded == null) {
                return false;
            }
            Map<String, String> defaults = defaults(loaded);
            Map<String, String> coreValues = new LinkedHashMap<>(defaults);
            applyFile(loaded, coreValues, coreFile(coreName));
            ShadowConfigManager.coreName = coreName;
            ShadowConfigManager.gameName = isEmpty(gameName) ? null : gameName;
            options = loaded;
            if (ShadowConfigManager.gameName == null) {
                base = defaults;
                current = coreValues;
            } else {
                base = coreValues;
                current = new LinkedHashMap<>(coreValues);
                applyFile(loaded, current, gameFile(coreName, gameName));
            }
            return true;
        }
    }

    @Implementation
    protected CoreConfig[] loadDefaultCoreConfigs(String coreName) {
        // Answers the defaults without touching what is loaded.
        List<OptionDef> loaded = loadOptions(coreName);
        if (loaded == null) {
            return null;
        }
        return toCoreConfigs(loaded, defaults(loaded));
    }

    @Implementation
    protected String getCoreConfigValue(String key) {
        synchronized (ShadowConfigManager.class) {
            return current == null || key == null ? null : current.get(key);
        }
    }

    @Implementation
    protected boolean setCoreConfigValue(String key, int defaultValueIndex) {
        synchronized (ShadowConfigManager.class) {
            OptionDef option = option(key);
            if (option == null || "ACTION".equals(option.type) || option.values == null
                    || defaultValueIndex < 0 || defaultValueIndex >= option.values.size()) {
                return false;
            }
            current.put(key, option.values.get(defaultValueIndex).get(0));
            return true;
        }
    }

    @Implementation
    protected boolean setCoreConfigValue(String key, String value) {
        synchronized (ShadowConfigManager.class) {
            OptionDef option = option(key);
            if (option == null || value == null || "ACTION".equals(option.type) || !allows(option, value)) {
                return false;
            }
            current.put(key, value);
            return true;
        }
    }

    @Implementation
    protected CoreConfig.ConfigValue[] getCoreConfigValues(String key) {
        synchronized (ShadowConfigManager.class) {
            OptionDef option = option(key);
            return option == null ? new CoreConfig.ConfigValue[0] : configValues(option);
        }
    }

    @Implementation
    protected String getGroupName(int key) {
        JsonElement json = ShadowEmuSystemManager.readJson("coreconfig/groups.json");
        if (json == null || !json.isJsonObject()) {
            return "";
        }
        JsonElement groups = json.getAsJsonObject().get("groups");
        if (groups == null || !groups.isJsonObject()) {
            return "";
        }
        JsonElement name = groups.getAsJsonObject().get(String.valueOf(key));
        return name == null || name.isJsonNull() ? "" : name.getAsString();
    }

    @Implementation
    protected Map<String, String> getModifiedCoreConfigs() {
        synchronized (ShadowConfigManager.class) {
            Map<String, String> modified = new LinkedHashMap<>();
            if (options == null) {
                return modified;
            }
            for (OptionDef option : options) {
                if ("ACTION".equals(option.type)) {
                    continue;
                }
                String value = current.get(option.key);
                if (value != null && !value.equals(option.defaultValue)) {
                    modified.put(option.key, value);
                }
            }
            return modified;
        }
    }

    @Implementation
    protected void actionCoreConfigValue(String key, ConfigManager.CoreConfigActionCallback callback) {
        OptionDef option;
        String core;
        synchronized (ShadowConfigManager.class) {
            option = option(key);
            core = coreName;
        }
        if (callback == null) {
            return;
        }
        if (option == null || !"ACTION".equals(option.type) || option.action == null) {
            callback.onFail("不支持的操作: " + key);
            return;
        }
        String type = option.action.has("type") ? option.action.get("type").getAsString() : "";
        if (!"clearDir".equals(type)) {
            callback.onFail("不支持的操作: " + key);
            return;
        }
        String dir = option.action.has("dir") ? option.action.get("dir").getAsString() : "";
        File target = new File(coreDataDir(core), dir);
        List<File> files = new ArrayList<>();
        collectFiles(target, files);
        if (files.isEmpty()) {
            callback.onSuccess("没有需要清理的文件");
            return;
        }
        int deleted = 0;
        for (File file : files) {
            if (!callback.onProgress(files.size(), "正在清理 " + file.getName() + " (" + (deleted + 1) + "/" + files.size() + ")")) {
                callback.onFail("已取消,已清理 " + deleted + " 个文件");
                return;
            }
            if (file.delete()) {
                deleted++;
            }
        }
        if (deleted < files.size()) {
            callback.onFail("有 " + (files.size() - deleted) + " 个文件无法删除");
        } else {
            callback.onSuccess("已清理 " + deleted + " 个文件");
        }
    }

    @Implementation
    protected boolean saveConfig() {
        synchronized (ShadowConfigManager.class) {
            if (options == null) {
                return false;
            }
            Map<String, String> changed = new LinkedHashMap<>();
            for (OptionDef option : options) {
                String value = current.get(option.key);
                if (!"ACTION".equals(option.type) && value != null && !value.equals(base.get(option.key))) {
                    changed.put(option.key, value);
                }
            }
            File file = gameName == null ? coreFile(coreName) : gameFile(coreName, gameName);
            if (changed.isEmpty()) {
                return !file.exists() || file.delete();
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(changed, writer);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Drops the loaded scope's own settings (its file too); restart true also drops every game's
     * settings of this core.
     */
    @Implementation
    protected boolean resetConfig(boolean restart) {
        synchronized (ShadowConfigManager.class) {
            if (options == null) {
                return false;
            }
            boolean ok = true;
            File own = gameName == null ? coreFile(coreName) : gameFile(coreName, gameName);
            if (own.exists()) {
                ok = own.delete();
            }
            if (restart) {
                File[] games = gamesDir(coreName).listFiles();
                if (games != null) {
                    for (File game : games) {
                        ok &= game.delete();
                    }
                }
            }
            current = new LinkedHashMap<>(base);
            return ok;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (ShadowConfigManager.class) {
            coreName = null;
            gameName = null;
            options = null;
            base = null;
            current = null;
        }
    }

    // ---- helpers ----

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static List<OptionDef> loadOptions(String coreName) {
        if (isEmpty(coreName) || coreName.contains("/") || coreName.contains("\\")) {
            return null;
        }
        JsonElement json = ShadowEmuSystemManager.readJson("coreconfig/" + coreName + ".json");
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("options")) {
            return null;
        }
        List<OptionDef> loaded = new Gson().fromJson(json.getAsJsonObject().get("options"),
                new TypeToken<List<OptionDef>>() {
                }.getType());
        return loaded == null ? null : loaded;
    }

    private static Map<String, String> defaults(List<OptionDef> options) {
        Map<String, String> values = new LinkedHashMap<>();
        for (OptionDef option : options) {
            values.put(option.key, option.defaultValue == null ? "" : option.defaultValue);
        }
        return values;
    }

    /** The values the loaded core's option offers, in order (null for an unknown key): the stand-in core's variables list them. */
    public static synchronized List<String> optionValues(String key) {
        OptionDef option = option(key);
        if (option == null || option.values == null || option.values.isEmpty()) {
            return null;
        }
        List<String> values = new java.util.ArrayList<>();
        for (List<String> pair : option.values) {
            values.add(pair.get(0));
        }
        return values;
    }

    private static OptionDef option(String key) {
        if (options == null || key == null) {
            return null;
        }
        for (OptionDef option : options) {
            if (option.key.equals(key)) {
                return option;
            }
        }
        return null;
    }

    private static boolean allows(OptionDef option, String value) {
        if (option.values == null || option.values.isEmpty()) {
            return true;
        }
        for (List<String> pair : option.values) {
            if (pair.get(0).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Reads a saved scope file into values; unknown keys and values not offered are skipped. */
    private static void applyFile(List<OptionDef> options, Map<String, String> values, File file) {
        if (!file.isFile()) {
            return;
        }
        Map<String, String> saved;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            saved = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception e) {
            return;
        }
        if (saved == null) {
            return;
        }
        for (OptionDef option : options) {
            String value = saved.get(option.key);
            if (value != null && !"ACTION".equals(option.type) && allows(option, value)) {
                values.put(option.key, value);
            }
        }
    }

    private static CoreConfig.ConfigValue[] configValues(OptionDef option) {
        if (option.values == null) {
            return new CoreConfig.ConfigValue[0];
        }
        CoreConfig.ConfigValue[] values = new CoreConfig.ConfigValue[option.values.size()];
        for (int i = 0; i < values.length; i++) {
            List<String> pair = option.values.get(i);
            values[i] = new CoreConfig.ConfigValue(pair.get(0), pair.size() > 1 ? pair.get(1) : "");
        }
        return values;
    }

    private static CoreConfig[] toCoreConfigs(List<OptionDef> options, Map<String, String> values) {
        CoreConfig[] configs = new CoreConfig[options.size()];
        for (int i = 0; i < configs.length; i++) {
            OptionDef option = options.get(i);
            int type = 0;
            for (int t = 0; t < TYPES.length; t++) {
                if (TYPES[t].equals(option.type)) {
                    type = t;
                }
            }
            String value = values.get(option.key);
            configs[i] = new CoreConfig(option.key, option.name, option.desc == null ? "" : option.desc,
                    option.group, type, value == null ? "" : value, configValues(option));
        }
        return configs;
    }

    private static File coreFile(String core) {
        return new File(coreDataDir(core), "config/core.json");
    }

    private static File gamesDir(String core) {
        return new File(coreDataDir(core), "config/games");
    }

    private static File gameFile(String core, String game) {
        return new File(gamesDir(core), game.replaceAll("[\\\\/:*?\"<>|]", "_") + ".json");
    }

    /** The core's data folder: FileDirectoryManager's answer, else <files>/cores/<core>. */
    private static File coreDataDir(String core) {
        String dir = null;
        try {
            dir = FileDirectoryManager.getInstance().getCoreSystemPath(core);
        } catch (Throwable ignored) {
            // Not answered yet.
        }
        if (isEmpty(dir)) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "cores/" + core);
        }
        return new File(dir);
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }

    static class OptionDef {
        String key;
        String name;
        String desc;
        int group;
        String type;
        @com.google.gson.annotations.SerializedName("default")
        String defaultValue;
        List<List<String>> values;
        JsonObject action;
    }
}
