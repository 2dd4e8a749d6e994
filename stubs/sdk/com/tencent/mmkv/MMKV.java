// Stand-in for Tencent MMKV (served, but its native library can't load on this JVM): a small key-value store kept per id in a file under the root dir given to initialize(), written on each change and read when the store is opened.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each store lives in memory as a map and is saved to {@code <rootDir>/<id>} after every change,
 * so a store opened again (in this or a later run) sees what was written before. The same id
 * always gives the same instance. The class is also its own SharedPreferences.Editor: edit()
 * returns this, puts are saved right away, and apply/commit just save again.
 */
public class MMKV implements SharedPreferences, SharedPreferences.Editor {

    public static final int MULTI_PROCESS_MODE = 2;

    private static final String DEFAULT_ID = "mmkv.default";
    private static final int FILE_MAGIC = 0x4D4B5631; // "MKV1"

    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_BOOLEAN = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_LONG = 4;
    private static final byte TYPE_FLOAT = 5;
    private static final byte TYPE_STRING_SET = 6;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final String id;
    private File file;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<OnSharedPreferenceChangeListener> changeListeners = new ArrayList<>();

    private MMKV(String id, File file) {
        this.id = id;
        this.file = file;
        load();
    }

    /**
     * Sets the directory the stores are kept in and answers it.
     */
    public static String initialize(Context context, String rootDir) {
        synchronized (instances) {
            File dir = new File(rootDir);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            String root = dir.getAbsolutePath();
            if (!root.equals(MMKV.rootDir)) {
                MMKV.rootDir = root;
                // A store opened before follows the new root (a test's own files dir): it now
                // reads and writes the file of its id there.
                for (MMKV kv : instances.values()) {
                    kv.reopen(new File(root, fileNameFor(kv.id)));
                }
            }
            return MMKV.rootDir;
        }
    }

    public static MMKV defaultMMKV(int mode, String cryptKey) {
        return mmkvWithID(DEFAULT_ID, mode, cryptKey);
    }

    /**
     * The mode and crypt key are accepted and ignored: values are stored in plain form.
     */
    public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (mmapID == null || mmapID.isEmpty()) {
            throw new IllegalArgumentException("mmapID must not be empty");
        }
        synchronized (instances) {
            if (rootDir == null) {
                throw new IllegalStateException("MMKV.initialize() must be called first");
            }
            MMKV kv = instances.get(mmapID);
            if (kv == null) {
                kv = new MMKV(mmapID, new File(rootDir, fileNameFor(mmapID)));
                instances.put(mmapID, kv);
            }
            return kv;
        }
    }

    private static String fileNameFor(String id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            sb.append(c == '/' || c == '\\' || c == ':' ? '_' : c);
        }
        String name = sb.toString();
        if (name.equals(".") || name.equals("..")) {
            name = "_" + name;
        }
        return name;
    }

    public String mmapID() {
        return id;
    }

    // ---- MMKV style access ----

    public boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        setValue(key, value);
        return true;
    }

    public boolean encode(String key, boolean value) {
        setValue(key, value);
        return true;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public void removeValueForKey(String key) {
        boolean changed;
        synchronized (this) {
            changed = values.containsKey(key);
            if (changed) {
                values.remove(key);
                save();
            }
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    public void clearAll() {
        List<String> keys;
        synchronized (this) {
            keys = new ArrayList<>(values.keySet());
            values.clear();
            save();
        }
        for (String key : keys) {
            notifyChanged(key);
        }
    }

    // ---- SharedPreferences ----

    @Override
    public synchronized Map<String, ?> getAll() {
        // Real MMKV throws UnsupportedOperationException from getAll because it keeps no value
        // types. This stub instead answers a copy of every entry, with each string set copied as
        // well.
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            copy.put(entry.getKey(), value instanceof Set ? new HashSet<>(stringSet(value)) : value);
        }
        return copy;
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    @Override
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Object value = values.get(key);
        return value instanceof Set ? new HashSet<>(stringSet(value)) : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object value = values.get(key);
        return value instanceof Float ? (Float) value : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public Editor edit() {
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Real MMKV throws UnsupportedOperationException when a change listener is registered.
        // This stub keeps each distinct non-null listener and calls it after every change. The
        // call runs on the thread that made the change, after the save.
        synchronized (changeListeners) {
            if (listener != null && !changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Real MMKV throws UnsupportedOperationException here too. This stub just drops the
        // listener, and a listener it never held is ignored.
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }

    // ---- SharedPreferences.Editor (every change is saved at once) ----

    @Override
    public Editor putString(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
        } else {
            setValue(key, value);
        }
        return this;
    }

    @Override
    public Editor putStringSet(String key, Set<String> values) {
        if (values == null) {
            removeValueForKey(key);
        } else {
            setValue(key, new LinkedHashSet<>(values));
        }
        return this;
    }

    @Override
    public Editor putInt(String key, int value) {
        setValue(key, value);
        return this;
    }

    @Override
    public Editor putLong(String key, long value) {
        setValue(key, value);
        return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
        setValue(key, value);
        return this;
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
        setValue(key, value);
        return this;
    }

    @Override
    public Editor remove(String key) {
        removeValueForKey(key);
        return this;
    }

    @Override
    public Editor clear() {
        clearAll();
        return this;
    }

    @Override
    public synchronized boolean commit() {
        return save();
    }

    @Override
    public synchronized void apply() {
        save();
    }

    // ---- storage ----

    private void setValue(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        synchronized (this) {
            values.put(key, value);
            save();
        }
        notifyChanged(key);
    }

    private void notifyChanged(String key) {
        List<OnSharedPreferenceChangeListener> listeners;
        synchronized (changeListeners) {
            if (changeListeners.isEmpty()) {
                return;
            }
            listeners = new ArrayList<>(changeListeners);
        }
        for (OnSharedPreferenceChangeListener listener : listeners) {
            listener.onSharedPreferenceChanged(this, key);
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> stringSet(Object value) {
        return (Set<String>) value;
    }

    private synchronized void reopen(File newFile) {
        file = newFile;
        values.clear();
        load();
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != FILE_MAGIC) {
                return;
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readText(in);
                byte type = in.readByte();
                switch (type) {
                    case TYPE_STRING:
                        values.put(key, readText(in));
                        break;
                    case TYPE_BOOLEAN:
                        values.put(key, in.readBoolean());
                        break;
                    case TYPE_INT:
                        values.put(key, in.readInt());
                        break;
                    case TYPE_LONG:
                        values.put(key, in.readLong());
                        break;
                    case TYPE_FLOAT:
                        values.put(key, in.readFloat());
                        break;
                    case TYPE_STRING_SET:
                        int size = in.readInt();
                        Set<String> set = new LinkedHashSet<>();
                        for (int j = 0; j < size; j++) {
                            set.add(readText(in));
                        }
                        values.put(key, set);
                        break;
                    default:
                        throw new IOException("unknown value type " + type);
                }
            }
        } catch (IOException e) {
            // A damaged file keeps whatever was read before the damage.
            e.printStackTrace();
        }
    }

    private boolean save() {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(FILE_MAGIC);
            out.writeInt(values.size());
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                writeText(out, entry.getKey());
                Object value = entry.getValue();
                if (value instanceof String) {
                    out.writeByte(TYPE_STRING);
                    writeText(out, (String) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Float) {
                    out.writeByte(TYPE_FLOAT);
                    out.writeFloat((Float) value);
                } else {
                    Set<String> set = stringSet(value);
                    out.writeByte(TYPE_STRING_SET);
                    out.writeInt(set.size());
                    for (String item : set) {
                        writeText(out, item);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) {
                temp.delete();
                return false;
            }
        }
        return true;
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad text length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
