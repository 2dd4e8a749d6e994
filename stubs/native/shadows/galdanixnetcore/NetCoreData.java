// Stand-in for the GaldaNixNetCore backend's fixed data (not a shadow): reads the catalogue, promoted games, hot words, key themes, products, lobby groupings, configuration and seed community content from stubs/data/backend/, sizes and hashes the files in stubs/data/files/, and seeds the cloud-storage stand-in's bucket with stubs/data/files/cos/.
package shadows.galdanixnetcore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Everything the backend serves that no request changes. Loaded once per backend instance; a
 * catalogue game whose ROM file is missing is left out (with a warning on stderr) so the app never
 * gets a download it can't finish.
 */
final class NetCoreData {

    /** Bucket the app uploads to (COSUploadUtils) and the default COS identity (BaseApplication). */
    static final String DEFAULT_BUCKET = "galdanix-YOUR_APP_ID";

    final File dataDir;
    final File filesDir;
    final File cosSeedDir;

    final List<Game> games = new ArrayList<>();
    final List<String> categories = new ArrayList<>();
    final List<String> languages = new ArrayList<>();
    String officialSharer = "";

    final JsonObject lobbyChannels;
    final List<Promoted> promoted = new ArrayList<>();
    final List<String> hotWords = new ArrayList<>();
    int hotWordLimit = 8;
    final List<KeyTheme> keyThemes = new ArrayList<>();
    final JsonObject productGroups;
    final JsonArray supporters;
    final JsonObject configItems;
    final JsonObject updateCurrent;
    final JsonObject updateNewer;
    final JsonObject community;

    private final Set<Path> seededBuckets = new HashSet<>();

    NetCoreData() {
        dataDir = new File(System.getProperty("stubs.data", "stubs/data"));
        File backendDir = new File(dataDir, "backend");
        filesDir = new File(dataDir, "files");
        cosSeedDir = new File(filesDir, "cos");

        JsonObject catalogue = readJson(new File(backendDir, "catalogue.json"));
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            categories.add(e.getAsString());
        }
        for (JsonElement e : catalogue.getAsJsonArray("languages")) {
            languages.add(e.getAsString());
        }
        officialSharer = str(catalogue, "officialSharer", "");
        for (JsonElement e : catalogue.getAsJsonArray("games")) {
            Game game = Game.from(e.getAsJsonObject());
            File rom = new File(filesDir, game.file);
            if (!rom.isFile()) {
                System.err.println("[GaldaNixNetCore stand-in] catalogue game " + game.id + " left out: no file " + rom);
                continue;
            }
            game.size = rom.length();
            game.md5 = md5(rom);
            games.add(game);
        }

        lobbyChannels = readJson(new File(backendDir, "lobby.json")).getAsJsonObject("channels");

        for (JsonElement e : readJson(new File(backendDir, "promoted.json")).getAsJsonArray("games")) {
            Promoted p = Promoted.from(e.getAsJsonObject());
            File apk = new File(filesDir, p.apk);
            p.size = apk.isFile() ? apk.length() : 0;
            promoted.add(p);
        }
        promoted.sort((a, b) -> Integer.compare(a.sort, b.sort));

        JsonObject hot = readJson(new File(backendDir, "hotwords.json"));
        hotWordLimit = hot.has("limit") ? hot.get("limit").getAsInt() : 8;
        for (JsonElement e : hot.getAsJsonArray("words")) {
            hotWords.add(e.getAsString());
        }

        for (JsonElement e : readJson(new File(backendDir, "keythemes.json")).getAsJsonArray("themes")) {
            JsonObject o = e.getAsJsonObject();
            KeyTheme theme = new KeyTheme();
            theme.name = str(o, "name", "");
            theme.fileName = str(o, "fileName", "");
            File zip = new File(cosSeedDir, "themes/packgev4/" + theme.fileName + ".zip");
            if (!zip.isFile()) {
                System.err.println("[GaldaNixNetCore stand-in] key theme left out: no file " + zip);
                continue;
            }
            theme.md5 = md5(zip);
            keyThemes.add(theme);
        }

        JsonObject products = readJson(new File(backendDir, "products.json"));
        productGroups = products.getAsJsonObject("groups");
        supporters = products.getAsJsonArray("supporters");

        JsonObject config = readJson(new File(backendDir, "config.json"));
        configItems = config.getAsJsonObject("items");
        JsonObject update = config.getAsJsonObject("update");
        updateCurrent = update.getAsJsonObject("current");
        updateNewer = update.getAsJsonObject("newer");

        community = readJson(new File(backendDir, "community.json"));
    }

    Game findGame(String id) {
        if (id == null) {
            return null;
        }
        String key = id.trim();
        if (key.isEmpty()) {
            return null;
        }
        for (Game g : games) {
            if (String.valueOf(g.id).equals(key)) {
                return g;
            }
        }
        for (Game g : games) {
            if (g.gameid.equalsIgnoreCase(key)) {
                return g;
            }
        }
        return null;
    }

    Game gameById(int id) {
        for (Game g : games) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /** The lobby groupings of one channel, or null when the channel has none. */
    JsonObject lobby(int channel) {
        JsonElement e = lobbyChannels.get(String.valueOf(channel));
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    /** The lobby category entry with this code in the netplay channel (2), or null. */
    JsonObject lobbyCategory(int code) {
        return lobbyEntry("categories", code);
    }

    JsonObject lobbyType(int code) {
        return lobbyEntry("types", code);
    }

    private JsonObject lobbyEntry(String kind, int code) {
        for (Map.Entry<String, JsonElement> channel : lobbyChannels.entrySet()) {
            JsonArray list = channel.getValue().getAsJsonObject().getAsJsonArray(kind);
            if (list == null) {
                continue;
            }
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("Code").getAsInt() == code) {
                    return o;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- cloud storage

    /**
     * The cloud-storage stand-in's folder for a bucket (CosXmlService.bucketDir: <root>/<bucket>,
     * root being the system property cos.local.root or java.io.tmpdir). The seed
     * objects of stubs/data/files/cos/ are copied into it once (existing objects are kept).
     */
    Path bucketDir(String bucket) {
        Path dir = com.tencent.cos.xml.CosXmlService.bucketDir(bucket);
        seed(dir);
        return dir;
    }

    /**
     * The cloud-storage stand-in's URL of an object key in the bucket (CosXmlService.objectUrl:
     * http://127.0.0.1:<port>/<bucket>/<key>), or null when the key would leave the bucket.
     */
    String objectUrl(String bucket, String key) {
        bucketDir(bucket);
        return com.tencent.cos.xml.CosXmlService.objectUrl(bucket, key);
    }

    Path objectPath(String bucket, String key) {
        String k = key == null ? "" : key;
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        Path dir = bucketDir(bucket);
        Path target = dir.resolve(k).normalize();
        return target.startsWith(dir) && !target.equals(dir) ? target : null;
    }

    private synchronized void seed(Path bucket) {
        if (!seededBuckets.add(bucket)) {
            return;
        }
        Path source = cosSeedDir.toPath();
        if (!Files.isDirectory(source)) {
            return;
        }
        try {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path target = bucket.resolve(source.relativize(file).toString());
                    if (!Files.exists(target)) {
                        Files.createDirectories(target.getParent());
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            System.err.println("[GaldaNixNetCore stand-in] could not seed cloud storage " + bucket + ": " + e);
        }
    }

    // ---------------------------------------------------------------- records

    static final class Game {
        int id;
        String gameid;
        String name;
        String orgname;
        String system;
        String language;
        String category;
        String file;
        String icon;
        List<String> screens = new ArrayList<>();
        String description;
        String published;
        int hot;
        int downloads;
        boolean featured;
        int lobbyType;
        int lobbyCategory;
        int maxPlayers;
        long size;
        String md5;

        boolean online() {
            return lobbyType != 0 || lobbyCategory != 0;
        }

        boolean speaks(String lang) {
            if (lang == null || lang.isEmpty()) {
                return true;
            }
            for (String part : language.split("\\|")) {
                if (part.trim().equals(lang.trim())) {
                    return true;
                }
            }
            return false;
        }

        static Game from(JsonObject o) {
            Game g = new Game();
            g.id = o.get("id").getAsInt();
            g.gameid = str(o, "gameid", "");
            g.name = str(o, "name", "");
            g.orgname = str(o, "orgname", "");
            g.system = str(o, "system", "").toUpperCase(Locale.ROOT);
            g.language = str(o, "language", "");
            g.category = str(o, "category", "");
            g.file = str(o, "file", "");
            g.icon = str(o, "icon", "");
            if (o.has("screens")) {
                for (JsonElement s : o.getAsJsonArray("screens")) {
                    g.screens.add(s.getAsString());
                }
            }
            g.description = str(o, "description", "");
            g.published = str(o, "published", "");
            g.hot = o.has("hot") ? o.get("hot").getAsInt() : 0;
            g.downloads = o.has("downloads") ? o.get("downloads").getAsInt() : 0;
            g.featured = o.has("featured") && o.get("featured").getAsBoolean();
            if (o.has("lobby")) {
                JsonObject lobby = o.getAsJsonObject("lobby");
                g.lobbyType = lobby.has("type") ? lobby.get("type").getAsInt() : 0;
                g.lobbyCategory = lobby.has("category") ? lobby.get("category").getAsInt() : 0;
            }
            g.maxPlayers = o.has("maxPlayers") ? o.get("maxPlayers").getAsInt() : 1;
            return g;
        }
    }

    static final class Promoted {
        int id;
        String code;
        String title;
        int sort;
        String banner;
        String icon;
        String detail;
        List<String> otherImages = new ArrayList<>();
        String description;
        String apk;
        String packageName;
        String versionName;
        int versionCode;
        String updated;
        long size;

        static Promoted from(JsonObject o) {
            Promoted p = new Promoted();
            p.id = o.get("id").getAsInt();
            p.code = str(o, "code", "");
            p.title = str(o, "title", "");
            p.sort = o.has("sort") ? o.get("sort").getAsInt() : p.id;
            p.banner = str(o, "banner", "");
            p.icon = str(o, "icon", "");
            p.detail = str(o, "detail", "");
            if (o.has("otherImages")) {
                for (JsonElement s : o.getAsJsonArray("otherImages")) {
                    p.otherImages.add(s.getAsString());
                }
            }
            p.description = str(o, "description", "");
            p.apk = str(o, "apk", "");
            p.packageName = str(o, "packageName", "");
            p.versionName = str(o, "versionName", "1.0");
            p.versionCode = o.has("versionCode") ? o.get("versionCode").getAsInt() : 1;
            p.updated = str(o, "updated", "");
            return p;
        }
    }

    static final class KeyTheme {
        String name;
        String fileName;
        String md5;
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    static JsonObject readJson(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("GaldaNixNetCore stand-in: cannot read " + file.getAbsolutePath()
                    + " (tests run with the project dir as cwd, or set -Dstubs.data)", e);
        }
    }

    static String md5(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    static <T> List<T> page(List<T> list, int page, int pageSize) {
        int size = pageSize <= 0 ? 20 : Math.min(pageSize, 200);
        int p = Math.max(page, 1);
        long from = (long) (p - 1) * size;
        if (from >= list.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(list.subList((int) from, (int) Math.min(list.size(), from + size)));
    }
}
