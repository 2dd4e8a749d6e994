// Stand-in for the GaldaNixUtils native library (CueFileHelper's native), as a Robolectric shadow: checks that every FILE a cue sheet references (bin/img/wav...) exists beside it.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.CueFileHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * validateCueFile returns null when the cue sheet is valid: it exists, names at least one FILE,
 * and each named file exists (relative names are resolved against the cue's folder; a name that
 * differs only in letter case also counts, as many dumps are made on case-insensitive systems).
 * Otherwise it returns a message saying what is wrong, listing the missing files. The app has no
 * caller of it yet, so this null-or-message contract is the stand-in's own.
 */
@Implements(CueFileHelper.class)
public class ShadowCueFileHelper {

    @Implementation
    protected static String validateCueFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "cue file path is empty";
        }
        File cue = new File(filePath);
        if (!cue.isFile()) {
            return "cue file not found: " + filePath;
        }
        String text;
        try {
            text = decode(Files.readAllBytes(cue.toPath()));
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
        } catch (IOException e) {
            return "cannot read cue file: " + filePath;
        }
        File dir = cue.getAbsoluteFile().getParentFile();
        List<String> referenced = new ArrayList<>();
        for (String line : text.split("\r\n|\n|\r")) {
            String t = line.trim();
            if (t.regionMatches(true, 0, "FILE", 0, 4) && t.length() > 4 && Character.isWhitespace(t.charAt(4))) {
                String name = fileName(t.substring(5).trim());
                if (name != null && !name.isEmpty()) {
                    referenced.add(name);
                }
            }
        }
        if (referenced.isEmpty()) {
            return "cue file names no FILE: " + filePath;
        }
        List<String> missing = new ArrayList<>();
        for (String name : referenced) {
            if (!exists(dir, name)) {
                missing.add(name);
            }
        }
        return missing.isEmpty() ? null : "missing files referenced by the cue: " + String.join(", ", missing);
    }

    /** The file name of a FILE line's rest: "name with spaces.bin" BINARY, or name.bin BINARY. */
    private static String fileName(String rest) {
        if (rest.startsWith("\"")) {
            int end = rest.indexOf('"', 1);
            return end > 0 ? rest.substring(1, end) : rest.substring(1);
        }
        int space = rest.lastIndexOf(' ');
        int tab = rest.lastIndexOf('\t');
        int cut = Math.max(space, tab);
        return cut > 0 ? rest.substring(0, cut).trim() : rest;
    }

    private static boolean exists(File dir, String name) {
        String n = name.replace('\\', '/');
        File f = new File(n);
        if (!f.isAbsolute()) {
            f = new File(dir, n);
        }
        if (f.isFile()) {
            return true;
        }
        File parent = f.getParentFile();
        String[] siblings = parent == null ? null : parent.list();
        if (siblings != null) {
            for (String s : siblings) {
                if (s.equalsIgnoreCase(f.getName()) && new File(parent, s).isFile()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** UTF-8 when the bytes are valid UTF-8, else GBK (cue sheets from Chinese dumps), else Latin-1. */
    private static String decode(byte[] data) {
        for (Charset cs : new Charset[]{StandardCharsets.UTF_8, Charset.forName("GBK")}) {
            try {
                return cs.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data)).toString();
            } catch (CharacterCodingException ignored) {
                // try the next one
            }
        }
        return new String(data, StandardCharsets.ISO_8859_1);
    }
}
