package org.zalrorio.zalrorio.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory copy of a core ini file: "[Section]" headers followed by "Key = Value" lines. Section
 * and key order, and comment lines, are kept when the file is saved again. Keys may contain '/'
 * (e.g. "Options/Sideways Wiimote"); the first '=' splits key from value.
 */
public class IniFile {

    private static final String TAG = "IniFile";

    private static class Section {
        final String name;
        // Key lines in file order; comments are stored under a null key.
        final List<String[]> lines = new ArrayList<>();

        Section(String name) {
            this.name = name;
        }

        String[] find(String key) {
            for (String[] line : lines) {
                if (line[0] != null && line[0].equals(key)) {
                    return line;
                }
            }
            return null;
        }
    }

    // Lines before the first section header go into the section named "".
    private final Map<String, Section> sections = new LinkedHashMap<>();

    /**
     * Reads the file. A missing or unreadable file gives an empty ini, so the getters return their
     * defaults and save creates the file.
     */
    public IniFile(File file) {
        load(file);
    }

    private void load(File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Section current = getOrCreateSection("");
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    current = getOrCreateSection(trimmed.substring(1, trimmed.length() - 1).trim());
                    continue;
                }
                int eq = trimmed.indexOf('=');
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";") || eq <= 0) {
                    // Blank lines are dropped here and written back between sections by save.
                    if (!trimmed.isEmpty()) {
                        current.lines.add(new String[]{null, line});
                    }
                    continue;
                }
                String key = trimmed.substring(0, eq).trim();
                String value = trimmed.substring(eq + 1).trim();
                String[] existing = current.find(key);
                if (existing != null) {
                    existing[1] = value;
                } else {
                    current.lines.add(new String[]{key, value});
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read " + file.getAbsolutePath(), e);
        }
    }

    private Section getOrCreateSection(String name) {
        Section section = sections.get(name);
        if (section == null) {
            section = new Section(name);
            sections.put(name, section);
        }
        return section;
    }

    private String getString(String section, String key) {
        Section s = sections.get(section);
        if (s == null) {
            return null;
        }
        String[] line = s.find(key);
        return line == null ? null : line[1];
    }

    /**
     * @return The value as an int, or defaultValue when the key is missing or not a number.
     */
    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sets the value, adding the section and key at their ends when missing.
     */
    public void setString(String section, String key, String value) {
        Section s = getOrCreateSection(section);
        String[] line = s.find(key);
        if (line != null) {
            line[1] = value;
        } else {
            s.lines.add(new String[]{key, value});
        }
    }

    /**
     * Booleans are written as "True" or "False", the form the core reads.
     */
    public void setBoolean(String section, String key, boolean value) {
        setString(section, key, value ? "True" : "False");
    }

    /**
     * @return True if the key existed and was removed.
     */
    public boolean deleteKey(String section, String key) {
        Section s = sections.get(section);
        if (s == null) {
            return false;
        }
        String[] line = s.find(key);
        return line != null && s.lines.remove(line);
    }

    /**
     * Writes all sections to the file, creating its parent folders.
     *
     * @return False if the file could not be written.
     */
    public boolean save(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            boolean first = true;
            for (Section section : sections.values()) {
                if (section.name.isEmpty()) {
                    if (section.lines.isEmpty()) {
                        continue;
                    }
                } else {
                    if (!first) {
                        writer.write("\n");
                    }
                    writer.write("[" + section.name + "]\n");
                }
                first = false;
                for (String[] line : section.lines) {
                    if (line[0] == null) {
                        writer.write(line[1]);
                    } else {
                        writer.write(line[0] + " = " + line[1]);
                    }
                    writer.write("\n");
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write " + file.getAbsolutePath(), e);
            return false;
        }
    }
}
