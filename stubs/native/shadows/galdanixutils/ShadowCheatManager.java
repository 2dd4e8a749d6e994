// Stand-in for the GaldaNixUtils native library (CheatManager's natives), as a Robolectric shadow: the cheats of one game, kept in its cheat file, with the code formats of stubs/data/cheats/formats.json.
package shadows.galdanixutils;

import android.content.Context;

import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.utils.CheatManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Index i of the list is the cheat the game screen shows at row i: a new cheat (addCheat with
 * index -1) goes to the top, as the screens insert it, and an index >= 0 replaces that cheat.
 * A cheat's selection is 0 for off and i for its i-th variant, as in CheatInfo, whose
 * constructor puts the "关闭" entry in front. The cheat file is written in the format the core
 * reads: PPSSPP's CWCheat file, Citra's cheat file, or for every other core (whose codes the game
 * screen applies itself) a plain file of [name] sections with select= and item=name|codes lines.
 */
@Implements(CheatManager.class)
public class ShadowCheatManager {

    private static String savePath;
    private static String coreName;
    private static String gameName;
    private static CoreFormat format;
    private static final List<Cheat> cheats = new ArrayList<>();

    @Implementation
    protected static long init(CheatManager instance) {
        return 1;
    }

    @Implementation
    protected boolean initCheatConfig(Context context, String savePath, String coreName, String gameName) {
        synchronized (ShadowCheatManager.class) {
            ShadowCheatManager.savePath = savePath;
            ShadowCheatManager.coreName = coreName;
            ShadowCheatManager.gameName = gameName;
            format = loadFormat(coreName);
            cheats.clear();
            if (format == null || savePath == null || savePath.isEmpty()) {
                return false;
            }
            File file = new File(savePath);
            if (file.isFile()) {
                try {
                    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                    cheats.addAll(parse(format.file, lines));
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }
    }

    @Implementation
    protected boolean supportMultiItem() {
        synchronized (ShadowCheatManager.class) {
            return format != null && format.multiItem;
        }
    }

    @Implementation
    protected boolean supportCheat() {
        synchronized (ShadowCheatManager.class) {
            return format != null;
        }
    }

    @Implementation
    protected boolean verifyCheatCode(String code) {
        synchronized (ShadowCheatManager.class) {
            if (format == null || code == null) {
                return false;
            }
            List<String> lines = splitCode(code);
            if (lines.isEmpty()) {
                return false;
            }
            for (String line : lines) {
                if (match(line) == null) {
                    return false;
                }
            }
            return true;
        }
    }

    @Implementation
    protected String convertCheatCode(String code) {
        synchronized (ShadowCheatManager.class) {
            if (format == null || code == null) {
                return code;
            }
            List<String> lines = splitCode(code);
            List<String> converted = new ArrayList<>();
            for (String line : lines) {
                converted.add(convertLine(line));
            }
            return String.join("+", converted);
        }
    }

    @Implementation
    protected boolean saveCheat() {
        synchronized (ShadowCheatManager.class) {
            if (format == null || savePath == null || savePath.isEmpty()) {
                return false;
            }
            File file = new File(savePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            try {
                Files.write(file.toPath(), serialize(file).getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Implementation
    protected boolean activeCheat(int index, int active) {
        synchronized (ShadowCheatManager.class) {
            if (index < 0 || index >= cheats.size()) {
                return false;
            }
            Cheat cheat = cheats.get(index);
            if (active < 0 || active > cheat.items.size()) {
                return false;
            }
            cheat.select = active;
            return true;
        }
    }

    @Implementation
    protected boolean removeCheat(int index) {
        synchronized (ShadowCheatManager.class) {
            if (index < 0 || index >= cheats.size()) {
                return false;
            }
            cheats.remove(index);
            return true;
        }
    }

    @Implementation
    protected CheatInfo addCheat(int active, String name, Map.Entry<String, String>[] codes) throws Exception {
        synchronized (ShadowCheatManager.class) {
            if (format == null) {
                throw new Exception("当前模拟器核心不支持金手指");
            }
            if (name == null || name.trim().isEmpty()) {
                throw new Exception("金手指名称不能为空");
            }
            if (codes == null || codes.length == 0) {
                throw new Exception("金手指代码不能为空");
            }
            if (codes.length > 1 && !format.multiItem) {
                throw new Exception("当前模拟器核心不支持多项金手指");
            }
            Cheat cheat = new Cheat(name.trim());
            for (Map.Entry<String, String> entry : codes) {
                List<String> lines = splitCode(entry.getValue());
                if (lines.isEmpty()) {
                    throw new Exception("金手指代码不能为空");
                }
                for (String line : lines) {
                    if (match(line) == null) {
                        throw new Exception("金手指代码格式不匹配: " + line + " (" + format.hint + ")");
                    }
                }
                String itemName = entry.getKey() == null || entry.getKey().trim().isEmpty() ? cheat.name : entry.getKey().trim();
                cheat.items.add(new Item(itemName, lines));
            }
            if (active < 0) {
                cheats.add(0, cheat);
            } else if (active < cheats.size()) {
                int previous = cheats.get(active).select;
                cheat.select = previous <= cheat.items.size() ? previous : 0;
                cheats.set(active, cheat);
            } else {
                throw new Exception("金手指不存在: " + active);
            }
            return cheat.toCheatInfo();
        }
    }

    @Implementation
    protected CheatInfo[] loadCheat() {
        synchronized (ShadowCheatManager.class) {
            CheatInfo[] result = new CheatInfo[cheats.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = cheats.get(i).toCheatInfo();
            }
            return result;
        }
    }

    @Implementation
    protected String getVerifyHint() {
        synchronized (ShadowCheatManager.class) {
            return format == null ? "当前模拟器核心不支持金手指" : format.hint;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (ShadowCheatManager.class) {
            savePath = null;
            coreName = null;
            gameName = null;
            format = null;
            cheats.clear();
        }
    }

    // ---- codes ----

    /** Lines of a code: '+' or newlines separate them; spaces trimmed and runs made single. */
    private static List<String> splitCode(String code) {
        List<String> lines = new ArrayList<>();
        if (code == null) {
            return lines;
        }
        for (String part : code.split("[+\\r\\n]")) {
            String line = part.trim().replaceAll("\\s+", " ");
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static Matcher match(String line) {
        for (CodeFormat codeFormat : format.formats) {
            Matcher matcher = codeFormat.pattern.matcher(line);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    /** A line in its format's canonical form (unchanged when no format matches). */
    private static String convertLine(String line) {
        Matcher matcher = match(line);
        return matcher == null ? line : matcher.replaceFirst(formatFor(matcher).convert);
    }

    private static CodeFormat formatFor(Matcher matcher) {
        for (CodeFormat codeFormat : format.formats) {
            if (codeFormat.pattern == matcher.pattern()) {
                return codeFormat;
            }
        }
        return null;
    }

    private static String md5(String text) {
        try {
            return ShadowEmuSystemManager.md5Hex(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            return "";
        }
    }

    // ---- files ----

    private static List<Cheat> parse(String kind, List<String> lines) {
        List<Cheat> result = new ArrayList<>();
        Cheat cheat = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if ("cwcheat".equals(kind)) {
                if (line.startsWith("_C")) {
                    String rest = line.substring(2).trim();
                    boolean on = rest.startsWith("1");
                    String name = rest.length() > 1 ? rest.substring(1).trim() : "";
                    cheat = new Cheat(name.isEmpty() ? "Cheat " + (result.size() + 1) : name);
                    cheat.items.add(new Item(cheat.name, new ArrayList<>()));
                    cheat.select = on ? 1 : 0;
                    result.add(cheat);
                } else if (line.startsWith("_L") && cheat != null) {
                    cheat.items.get(0).codes.add(line.replaceAll("\\s+", " "));
                }
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                cheat = new Cheat(line.substring(1, line.length() - 1).trim());
                result.add(cheat);
                if ("citra".equals(kind)) {
                    cheat.items.add(new Item(cheat.name, new ArrayList<>()));
                }
                continue;
            }
            if (cheat == null) {
                continue;
            }
            if ("citra".equals(kind)) {
                if (line.equals("*citra_enabled")) {
                    cheat.select = 1;
                } else if (!line.startsWith("*")) {
                    cheat.items.get(0).codes.add(line.replaceAll("\\s+", " "));
                }
            } else if (line.startsWith("select=")) {
                try {
                    cheat.select = Integer.parseInt(line.substring("select=".length()).trim());
                } catch (NumberFormatException ignored) {
                    cheat.select = 0;
                }
            } else if (line.startsWith("item=")) {
                String value = line.substring("item=".length());
                int bar = value.lastIndexOf('|');
                String itemName = bar < 0 ? cheat.name : value.substring(0, bar).trim();
                cheat.items.add(new Item(itemName, splitCode(bar < 0 ? value : value.substring(bar + 1))));
            }
        }
        for (Cheat c : result) {
            if (c.select < 0 || c.select > c.items.size()) {
                c.select = 0;
            }
        }
        return result;
    }

    private static String serialize(File file) {
        StringBuilder sb = new StringBuilder();
        if ("cwcheat".equals(format.file)) {
            String id = file.getName();
            int dot = id.lastIndexOf('.');
            sb.append("_S ").append(dot > 0 ? id.substring(0, dot) : id).append('\n');
            sb.append("_G ").append(gameName == null ? "" : gameName).append('\n');
            for (Cheat cheat : cheats) {
                sb.append("_C").append(cheat.select > 0 ? 1 : 0).append(' ').append(cheat.name).append('\n');
                for (String code : cheat.codesOf(Math.max(1, cheat.select))) {
                    sb.append(convertLine(code)).append('\n');
                }
            }
            return sb.toString();
        }
        if ("citra".equals(format.file)) {
            for (Cheat cheat : cheats) {
                sb.append('[').append(cheat.name).append("]\n");
                if (cheat.select > 0) {
                    sb.append("*citra_enabled\n");
                }
                for (String code : cheat.codesOf(Math.max(1, cheat.select))) {
                    sb.append(convertLine(code)).append('\n');
                }
                sb.append('\n');
            }
            return sb.toString();
        }
        sb.append("# ").append(coreName).append(" cheats");
        if (gameName != null) {
            sb.append(" of ").append(gameName);
        }
        sb.append('\n');
        for (Cheat cheat : cheats) {
            sb.append('[').append(cheat.name).append("]\n");
            sb.append("select=").append(cheat.select).append('\n');
            for (Item item : cheat.items) {
                sb.append("item=").append(item.name).append('|').append(String.join("+", item.codes)).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ---- data ----

    private static CoreFormat loadFormat(String coreName) {
        if (coreName == null) {
            return null;
        }
        JsonElement json = ShadowEmuSystemManager.readJson("cheats/formats.json");
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonElement cores = json.getAsJsonObject().get("cores");
        if (cores == null || !cores.isJsonObject() || !cores.getAsJsonObject().has(coreName)) {
            return null;
        }
        JsonObject entry = cores.getAsJsonObject().getAsJsonObject(coreName);
        CoreFormat result = new CoreFormat();
        result.file = entry.has("file") ? entry.get("file").getAsString() : "ini";
        result.multiItem = entry.has("multiItem") && entry.get("multiItem").getAsBoolean();
        result.hint = entry.has("hint") ? entry.get("hint").getAsString() : "";
        JsonArray formats = entry.has("formats") ? entry.getAsJsonArray("formats") : new JsonArray();
        for (JsonElement element : formats) {
            JsonObject object = element.getAsJsonObject();
            CodeFormat codeFormat = new CodeFormat();
            codeFormat.pattern = Pattern.compile(object.get("pattern").getAsString(), Pattern.CASE_INSENSITIVE);
            codeFormat.convert = object.has("convert") ? object.get("convert").getAsString() : "$0";
            result.formats.add(codeFormat);
        }
        return result;
    }

    static class CoreFormat {
        String file;
        boolean multiItem;
        String hint;
        final List<CodeFormat> formats = new ArrayList<>();
    }

    static class CodeFormat {
        Pattern pattern;
        String convert;
    }

    static class Cheat {
        final String name;
        final List<Item> items = new ArrayList<>();
        int select;

        Cheat(String name) {
            this.name = name;
        }

        /** Codes of the variant at selection index (1-based), or none. */
        List<String> codesOf(int selection) {
            if (selection < 1 || selection > items.size()) {
                return new ArrayList<>();
            }
            return items.get(selection - 1).codes;
        }

        CheatInfo toCheatInfo() {
            StringBuilder all = new StringBuilder();
            CheatInfo.CheatItem[] cheatItems = new CheatInfo.CheatItem[items.size()];
            for (int i = 0; i < cheatItems.length; i++) {
                Item item = items.get(i);
                cheatItems[i] = new CheatInfo.CheatItem(item.name, item.codes.toArray(new String[0]));
                all.append(String.join("\n", item.codes)).append('\n');
            }
            return new CheatInfo(name, md5(all.toString()), cheatItems, select);
        }
    }

    static class Item {
        final String name;
        final List<String> codes;

        Item(String name, List<String> codes) {
            this.name = name;
            this.codes = codes;
        }
    }
}
