// Stand-in for the GaldaNixUtils native library (IniFileHelper's natives), as a Robolectric shadow: an ini file ([section] then key=value lines) read with java.util, edited in memory and written back by save.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.IniFileHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * init reads the file (a missing file is an empty ini). Lines before the first [section] belong
 * to the section "". Comment (; or #) and blank lines are kept in place and written back by save.
 * Keys and values are trimmed. addKey adds a key that is not there yet (a new section is made when
 * needed); setValue changes a key that is there; both report whether they did. Edits reach the
 * file only through save, which writes "key = value" lines in the original order with new keys
 * at the end of their section.
 */
@Implements(IniFileHelper.class)
public class ShadowIniFileHelper {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /** One line of a section: a key/value pair, or raw text (comment or blank) when key is null. */
    private static final class Line {
        String key;
        String value;
        final String raw;

        Line(String key, String value, String raw) {
            this.key = key;
            this.value = value;
            this.raw = raw;
        }
    }

    private static final class Section {
        final String name;
        final List<Line> lines = new ArrayList<>();
        /** Sections added by addKey get a blank line ahead of them when saved. */
        boolean added;

        Section(String name) {
            this.name = name;
        }

        Line find(String key) {
            for (Line l : lines) {
                if (l.key != null && l.key.equals(key)) {
                    return l;
                }
            }
            return null;
        }
    }

    private String path;
    private List<Section> sections;

    @Implementation
    protected static long init(IniFileHelper obj, String iniPath) {
        ShadowIniFileHelper shadow = Shadow.extract(obj);
        shadow.path = iniPath;
        shadow.sections = new ArrayList<>();
        shadow.sections.add(new Section(""));
        if (iniPath != null && new File(iniPath).isFile()) {
            try {
                shadow.parse(new String(Files.readAllBytes(new File(iniPath).toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return 0;
            }
        }
        return NEXT_HANDLE.getAndIncrement();
    }

    @Implementation
    protected synchronized boolean save() {
        if (sections == null || path == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) {
            if (!s.name.isEmpty()) {
                if (s.added && sb.length() > 0 && !endsWithBlankLine(sb)) {
                    sb.append('\n');
                }
                sb.append('[').append(s.name).append("]\n");
            }
            for (Line l : s.lines) {
                if (l.key == null) {
                    sb.append(l.raw).append('\n');
                } else {
                    sb.append(l.key).append(" = ").append(l.value).append('\n');
                }
            }
        }
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addKey(String section, String key, String value) {
        if (sections == null || section == null || key == null || key.trim().isEmpty()) {
            return false;
        }
        String k = key.trim();
        Section s = section(section.trim(), false);
        if (s == null) {
            s = section(section.trim(), true);
            s.added = true;
        }
        if (s.find(k) != null) {
            return false;
        }
        // New keys go after the last key/value line, ahead of trailing blank lines.
        int at = s.lines.size();
        while (at > 0 && s.lines.get(at - 1).key == null && s.lines.get(at - 1).raw.trim().isEmpty()) {
            at--;
        }
        s.lines.add(at, new Line(k, value == null ? "" : value.trim(), null));
        return true;
    }

    @Implementation
    protected synchronized boolean setValue(String section, String key, String value) {
        if (sections == null || section == null || key == null) {
            return false;
        }
        Section s = section(section.trim(), false);
        Line l = s == null ? null : s.find(key.trim());
        if (l == null) {
            return false;
        }
        l.value = value == null ? "" : value.trim();
        return true;
    }

    @Implementation
    protected synchronized boolean deleteKey(String section, String key) {
        if (sections == null || section == null || key == null) {
            return false;
        }
        Section s = section(section.trim(), false);
        Line l = s == null ? null : s.find(key.trim());
        return l != null && s.lines.remove(l);
    }

    @Implementation
    protected synchronized boolean deleteSection(String section) {
        if (sections == null || section == null) {
            return false;
        }
        Section s = section(section.trim(), false);
        if (s == null) {
            return false;
        }
        if (s.name.isEmpty()) {
            s.lines.clear();
            return true;
        }
        return sections.remove(s);
    }

    @Implementation
    protected synchronized void nativeDestroy() {
        sections = null;
        path = null;
    }

    /** Every section with its keys, in file order, as new modifiable maps. */
    @Implementation
    protected synchronized Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (sections == null) {
            return result;
        }
        for (Section s : sections) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Line l : s.lines) {
                if (l.key != null) {
                    values.put(l.key, l.value);
                }
            }
            if (!s.name.isEmpty() || !values.isEmpty()) {
                result.put(s.name, values);
            }
        }
        return result;
    }

    private void parse(String text) {
        Section current = sections.get(0);
        String content = text.startsWith("\uFEFF") ? text.substring(1) : text;
        String[] rawLines = content.split("\r\n|\n|\r", -1);
        int count = rawLines.length;
        if (count > 0 && rawLines[count - 1].isEmpty()) {
            count--; // the newline ending the last line
        }
        for (int i = 0; i < count; i++) {
            String raw = rawLines[i];
            String t = raw.trim();
            if (t.startsWith("[") && t.indexOf(']') > 0) {
                current = section(t.substring(1, t.indexOf(']')).trim(), true);
                continue;
            }
            int eq = t.indexOf('=');
            if (t.isEmpty() || t.startsWith(";") || t.startsWith("#") || eq <= 0) {
                current.lines.add(new Line(null, null, raw));
                continue;
            }
            String key = t.substring(0, eq).trim();
            String value = t.substring(eq + 1).trim();
            Line existing = current.find(key);
            if (existing != null) {
                existing.value = value; // a repeated key: the last one wins
            } else {
                current.lines.add(new Line(key, value, null));
            }
        }
    }

    private Section section(String name, boolean create) {
        for (Section s : sections) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        if (!create) {
            return null;
        }
        Section s = new Section(name);
        sections.add(s);
        return s;
    }

    private static boolean endsWithBlankLine(StringBuilder sb) {
        return sb.length() >= 2 && sb.charAt(sb.length() - 1) == '\n' && sb.charAt(sb.length() - 2) == '\n';
    }
}
