// Stand-in for the GaldaNixUtils native library (ZipUtil's natives), as a Robolectric shadow: zip listing, reading, unpacking and packing with java.util.zip (7z through commons-compress when it is on the class path), with the listener's progress and cancel.
package shadows.galdanixutils;

import android.content.Context;

import com.galdanix.runtime.utils.ZipUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The last boolean of the pack/unpack natives: true runs the work on a new background thread and
 * returns at once (the unZipFileAsync overloads pass true), false runs it on the calling thread
 * and returns after onFinish (callers read the result right after the call). Either way the
 * listener is called on the thread doing the work; it may be null. onProgress gets an integer
 * percent of the bytes done, each time it grows; returning false cancels, and onFinish(false)
 * follows. Archives are recognised by their first bytes, not by their name.
 */
@Implements(ZipUtil.class)
public class ShadowZipUtil {

    private static final byte[] SEVEN_Z_MAGIC = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};

    /** Every entry name of the archive (directories end with "/"), or an empty array. */
    @Implementation
    protected static String[] listFilesInZip(String zipFilePath) {
        if (zipFilePath == null || !new File(zipFilePath).isFile()) {
            return new String[0];
        }
        try (Archive archive = Archive.open(new File(zipFilePath))) {
            List<String> names = new ArrayList<>();
            for (Item item : archive.items()) {
                names.add(item.name);
            }
            return names.toArray(new String[0]);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** The named entry as UTF-8 text, or null when the archive or the entry is missing. */
    @Implementation
    protected static String getFileContent(String zipPath, String fileNameInZipPak) {
        byte[] data = readEntry(zipPath, fileNameInZipPak);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Unpacks the asset archive zipPath (all entries, or only the selected ones) into targetPath. */
    @Implementation
    protected static void unZipFileFromAssert(Context context, String zipPath, String targetPath,
                                              String[] selectDecompressList,
                                              ZipUtil.OnZipListener listener, boolean sync) {
        run(sync, "unzip-asset " + zipPath, () -> {
            File temp = null;
            boolean ok = false;
            try {
                temp = copyAssetToTemp(context, zipPath);
                ok = temp != null && extract(temp, targetPath, selectDecompressList, listener);
            } catch (Exception e) {
                ok = false;
            } finally {
                if (temp != null) {
                    temp.delete();
                }
            }
            finish(listener, ok);
        });
    }

    /**
     * Unpacks zipPath into targetPath keeping the entry paths. selectDecompressList null unpacks
     * everything; otherwise only entries named by it (full entry name, a directory prefix, or the
     * bare file name, which then lands directly in targetPath). Succeeds only if something was
     * unpacked.
     */
    @Implementation
    protected static void unZipFile(String zipPath, String targetPath, String[] selectDecompressList,
                                    ZipUtil.OnZipListener listener, boolean sync) {
        run(sync, "unzip " + zipPath, () -> {
            boolean ok;
            try {
                ok = zipPath != null && new File(zipPath).isFile()
                        && extract(new File(zipPath), targetPath, selectDecompressList, listener);
            } catch (Exception e) {
                ok = false;
            }
            finish(listener, ok);
        });
    }

    /**
     * Packs the given files into a new zip at zipFileString: a file becomes an entry named by its
     * file name, a directory adds its tree under its own name. A failed or cancelled pack leaves
     * no archive behind.
     */
    @Implementation
    protected static void zipFile(String zipFileString, String[] outPathString,
                                  ZipUtil.OnZipListener listener, boolean sync) {
        run(sync, "zip " + zipFileString, () -> {
            boolean ok;
            try {
                ok = pack(zipFileString, outPathString, listener);
            } catch (Exception e) {
                ok = false;
            }
            if (!ok && zipFileString != null) {
                new File(zipFileString).delete();
            }
            finish(listener, ok);
        });
    }

    // ---- work ----

    private static void run(boolean async, String name, Runnable work) {
        if (async) {
            Thread t = new Thread(work, "zip-util " + name);
            t.setDaemon(true);
            t.start();
        } else {
            work.run();
        }
    }

    private static void finish(ZipUtil.OnZipListener listener, boolean ok) {
        if (listener != null) {
            listener.onFinish(ok);
        }
    }

    /** Reports progress; false means the listener cancelled. */
    private static final class Progress {
        private final ZipUtil.OnZipListener listener;
        private final long total;
        private long done;
        private int last = -1;

        Progress(ZipUtil.OnZipListener listener, long total) {
            this.listener = listener;
            this.total = total;
        }

        boolean add(long bytes) {
            done += bytes;
            int percent = total <= 0 ? 100 : (int) Math.min(100, done * 100 / total);
            if (percent <= last || listener == null) {
                last = Math.max(last, percent);
                return true;
            }
            last = percent;
            return listener.onProgress(percent);
        }

        boolean end() {
            if (last >= 100 || listener == null) {
                return true;
            }
            last = 100;
            return listener.onProgress(100);
        }
    }

    private static boolean extract(File archiveFile, String targetPath, String[] select,
                                   ZipUtil.OnZipListener listener) throws IOException {
        if (targetPath == null) {
            return false;
        }
        File target = new File(targetPath);
        if (!target.isDirectory() && !target.mkdirs()) {
            return false;
        }
        String targetCanon = target.getCanonicalPath();
        try (Archive archive = Archive.open(archiveFile)) {
            List<Item> items = archive.items();
            List<Item> chosen = new ArrayList<>();
            List<String> outNames = new ArrayList<>();
            long total = 0;
            for (Item item : items) {
                String out = outputName(item, select);
                if (out != null) {
                    chosen.add(item);
                    outNames.add(out);
                    total += Math.max(item.size, 0);
                }
            }
            if (chosen.isEmpty()) {
                return false;
            }
            Progress progress = new Progress(listener, total);
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i < chosen.size(); i++) {
                Item item = chosen.get(i);
                File out = new File(target, outNames.get(i));
                String outCanon = out.getCanonicalPath();
                if (!outCanon.equals(targetCanon) && !outCanon.startsWith(targetCanon + File.separator)) {
                    continue; // an entry reaching outside the target is skipped
                }
                if (item.directory) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return false;
                }
                boolean cancelled = false;
                try (InputStream in = archive.open(item); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                        if (!progress.add(n)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                if (cancelled) {
                    out.delete();
                    return false;
                }
                if (item.time > 0) {
                    out.setLastModified(item.time);
                }
            }
            return progress.end();
        }
    }

    /** Where an entry goes under the target, or null when the selection leaves it out. */
    private static String outputName(Item item, String[] select) {
        String name = item.name;
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.isEmpty()) {
            return null;
        }
        if (select == null) {
            return name;
        }
        String bare = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        String fileName = bare.substring(bare.lastIndexOf('/') + 1);
        for (String s : select) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            String want = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
            if (bare.equals(want) || bare.startsWith(want + "/")) {
                return name;
            }
            if (!item.directory && fileName.equals(want)) {
                return fileName;
            }
        }
        return null;
    }

    private static boolean pack(String zipPath, String[] inputs, ZipUtil.OnZipListener listener)
            throws IOException {
        if (zipPath == null || inputs == null || inputs.length == 0) {
            return false;
        }
        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        long total = 0;
        for (String input : inputs) {
            if (input == null) {
                continue;
            }
            File f = new File(input);
            if (!f.exists()) {
                return false;
            }
            total += collect(f, f.getName(), files, names);
        }
        if (files.isEmpty()) {
            return false;
        }
        File zip = new File(zipPath);
        File parent = zip.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        Progress progress = new Progress(listener, total);
        byte[] buffer = new byte[64 * 1024];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip), StandardCharsets.UTF_8)) {
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                ZipEntry entry = new ZipEntry(names.get(i));
                entry.setTime(f.lastModified());
                zos.putNextEntry(entry);
                if (f.isFile()) {
                    try (InputStream in = new FileInputStream(f)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            zos.write(buffer, 0, n);
                            if (!progress.add(n)) {
                                return false;
                            }
                        }
                    }
                }
                zos.closeEntry();
            }
        }
        return progress.end();
    }

    /** Adds f (a file, or a directory entry and its tree) and returns the bytes to pack. */
    private static long collect(File f, String name, List<File> files, List<String> names) {
        if (f.isFile()) {
            files.add(f);
            names.add(name);
            return f.length();
        }
        files.add(f);
        names.add(name + "/");
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
            for (File child : children) {
                total += collect(child, name + "/" + child.getName(), files, names);
            }
        }
        return total;
    }

    private static byte[] readEntry(String zipPath, String entryName) {
        if (zipPath == null || entryName == null || !new File(zipPath).isFile()) {
            return null;
        }
        String want = entryName.startsWith("/") ? entryName.substring(1) : entryName;
        try (Archive archive = Archive.open(new File(zipPath))) {
            for (Item item : archive.items()) {
                if (!item.directory && item.name.equals(want)) {
                    try (InputStream in = archive.open(item)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        in.transferTo(out);
                        return out.toByteArray();
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static File copyAssetToTemp(Context context, String assetPath) throws IOException {
        if (context == null || assetPath == null) {
            return null;
        }
        InputStream in;
        try {
            in = context.getAssets().open(assetPath);
        } catch (IOException e) {
            return null;
        }
        File dir = context.getCacheDir();
        File temp = File.createTempFile("asset-", ".archive", dir);
        try (InputStream src = in; OutputStream out = new FileOutputStream(temp)) {
            src.transferTo(out);
        }
        return temp;
    }

    // ---- archive access: zip through java.util.zip, 7z through commons-compress if present ----

    private static final class Item {
        final String name;
        final boolean directory;
        final long size;
        final long time;
        final Object handle;

        Item(String name, boolean directory, long size, long time, Object handle) {
            this.name = name;
            this.directory = directory;
            this.size = size;
            this.time = time;
            this.handle = handle;
        }
    }

    private abstract static class Archive implements Closeable {
        abstract List<Item> items() throws IOException;

        abstract InputStream open(Item item) throws IOException;

        static Archive open(File file) throws IOException {
            byte[] head = new byte[6];
            int read;
            try (InputStream in = new FileInputStream(file)) {
                read = in.readNBytes(head, 0, head.length);
            }
            if (read == 6 && Arrays.equals(head, SEVEN_Z_MAGIC)) {
                return new SevenZArchive(file);
            }
            return new ZipArchive(file);
        }
    }

    private static final class ZipArchive extends Archive {
        private final ZipFile zip;

        ZipArchive(File file) throws IOException {
            ZipFile z = new ZipFile(file, StandardCharsets.UTF_8);
            try {
                // Names in another encoding only fail when they are read.
                Collections.list(z.entries());
            } catch (IllegalArgumentException e) {
                z.close();
                z = new ZipFile(file, Charset.forName("GBK"));
            }
            zip = z;
        }

        @Override
        List<Item> items() {
            List<Item> items = new ArrayList<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                long size = e.getSize() >= 0 ? e.getSize() : e.getCompressedSize();
                items.add(new Item(e.getName(), e.isDirectory(), size, e.getTime(), e));
            }
            return items;
        }

        @Override
        InputStream open(Item item) throws IOException {
            return zip.getInputStream((ZipEntry) item.handle);
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    /**
     * 7z archives are read in one pass in entry order (the format is solid), so open must be
     * called in items() order, which extract and readEntry do. Needs
     * org.apache.commons.compress (and org.tukaani.xz for LZMA) on the test class path.
     */
    private static final class SevenZArchive extends Archive {
        private final Object sevenZ;
        private final Method getNextEntry;
        private final Method read;
        private final Method close;
        private Object current;

        SevenZArchive(File file) throws IOException {
            try {
                Class<?> cls = Class.forName("org.apache.commons.compress.archivers.sevenz.SevenZFile");
                sevenZ = cls.getConstructor(File.class).newInstance(file);
                getNextEntry = cls.getMethod("getNextEntry");
                read = cls.getMethod("read", byte[].class, int.class, int.class);
                close = cls.getMethod("close");
            } catch (ClassNotFoundException e) {
                throw new IOException("7z needs org.apache.commons:commons-compress on the class path");
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot open 7z archive " + file, unwrap(e));
            }
        }

        @Override
        List<Item> items() throws IOException {
            try {
                Method getEntries = sevenZ.getClass().getMethod("getEntries");
                List<Item> items = new ArrayList<>();
                Iterator<?> it = ((Iterable<?>) getEntries.invoke(sevenZ)).iterator();
                while (it.hasNext()) {
                    Object e = it.next();
                    Class<?> ec = e.getClass();
                    String name = (String) ec.getMethod("getName").invoke(e);
                    boolean dir = (Boolean) ec.getMethod("isDirectory").invoke(e);
                    long size = (Long) ec.getMethod("getSize").invoke(e);
                    long time = 0;
                    if ((Boolean) ec.getMethod("getHasLastModifiedDate").invoke(e)) {
                        time = ((java.util.Date) ec.getMethod("getLastModifiedDate").invoke(e)).getTime();
                    }
                    items.add(new Item(dir && !name.endsWith("/") ? name + "/" : name, dir, size, time, name));
                }
                return items;
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot list 7z archive", unwrap(e));
            }
        }

        @Override
        InputStream open(Item item) throws IOException {
            try {
                // Skips forward to the entry; earlier entries are decoded and dropped.
                while (true) {
                    current = getNextEntry.invoke(sevenZ);
                    if (current == null) {
                        throw new IOException("entry not found: " + item.name);
                    }
                    String name = (String) current.getClass().getMethod("getName").invoke(current);
                    if (name.equals(item.handle)) {
                        break;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot read 7z archive", unwrap(e));
            }
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int n = read(one, 0, 1);
                    return n <= 0 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        return (Integer) read.invoke(sevenZ, b, off, len);
                    } catch (ReflectiveOperationException e) {
                        throw new IOException("cannot read 7z entry", unwrap(e));
                    }
                }

                @Override
                public void close() {
                    // The archive stays open for the next entry.
                }
            };
        }

        @Override
        public void close() throws IOException {
            try {
                close.invoke(sevenZ);
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot close 7z archive", unwrap(e));
            }
        }

        private static Throwable unwrap(ReflectiveOperationException e) {
            return e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e;
        }
    }
}
