// Stand-in for the GaldaNixUtils native library (FileUtil's natives), as a Robolectric shadow: file names, sizes, md5, copy, delete and listing done with java.io on the real file system.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.FileUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Paths are plain strings as the app passes them. Directory listings give regular files only,
 * each path built as dir + "/" + name so that it starts with the dir string the caller gave
 * (FileUtil.copyDir swaps that prefix for the destination).
 */
@Implements(FileUtil.class)
public class ShadowFileUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /** Lines of a UTF-8 text file in a new modifiable list, or null when it cannot be read. */
    @Implementation
    protected static List<String> readAllLines(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }

    /** True for an existing file or directory. */
    @Implementation
    protected static boolean isFileExist(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /** Last path segment with its extension: "/a/b/c.zip" gives "c.zip". */
    @Implementation
    protected static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String p = stripQuery(trimTrailingSlashes(path));
        int slash = p.lastIndexOf('/');
        return slash >= 0 ? p.substring(slash + 1) : p;
    }

    /** Last path segment without its last extension: "/a/b/c.tar.gz" gives "c.tar". */
    @Implementation
    protected static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Extension without the dot, case kept: "/a/Game.ISO" gives "ISO", no extension gives "". */
    @Implementation
    protected static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /** Whole file as UTF-8 text, or null when it is missing or not a regular file. */
    @Implementation
    protected static String getFileContent(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Path without its last segment and with no trailing slash: "/a/b/c.zip" gives "/a/b". */
    @Implementation
    protected static String getParentPath(String path) {
        if (path == null) {
            return "";
        }
        String p = trimTrailingSlashes(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : p.substring(0, slash);
    }

    /** Lower-case hex md5 of the file's bytes; "" when the file cannot be read. */
    @Implementation
    protected static String getMd5(String path) {
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /** Length in bytes of a regular file, 0 when it is missing. */
    @Implementation
    protected static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }

    /** "512B", "1.50KB", "54.00GB": binary units, two decimals above bytes. */
    @Implementation
    protected static String formatFileSize(long size) {
        if (size < 1024) {
            return Math.max(size, 0) + "B";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }

    /** Sum of the sizes of all regular files under the path (the file's own size for a file). */
    @Implementation
    protected static long getDirSize(String path) {
        if (path == null) {
            return 0;
        }
        return sizeOf(new File(path));
    }

    /**
     * Copies one regular file, creating the destination's parent directories and replacing an
     * existing destination. False when the source is not a file or the copy fails.
     */
    @Implementation
    protected static boolean copyFile(String srcPath, String destPath) {
        if (srcPath == null || destPath == null) {
            return false;
        }
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.isFile()) {
            return false;
        }
        try {
            if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
                return true;
            }
            return copyOne(src, dest);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the contents of srcPath into destPath at any depth, merging with what is there and
     * replacing files of the same name. False when the source is not a directory or any file fails.
     */
    @Implementation
    protected static boolean copyDir(String srcPath, String destPath) {
        if (srcPath == null || destPath == null) {
            return false;
        }
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.isDirectory()) {
            return false;
        }
        try {
            String srcCanon = src.getCanonicalPath();
            String destCanon = dest.getCanonicalPath();
            if (destCanon.equals(srcCanon) || destCanon.startsWith(srcCanon + File.separator)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return copyTree(src, dest);
    }

    /** Deletes one regular file (or symlink); false for a directory or a missing path. */
    @Implementation
    protected static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File f = new File(path);
        if (f.isDirectory() && !isSymlink(f)) {
            return false;
        }
        return f.delete();
    }

    /** Deletes a directory with everything in it (or a lone file); true once nothing is left. */
    @Implementation
    protected static boolean deleteDir(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File f = new File(path);
        deleteTree(f);
        return !f.exists() && !isSymlink(f);
    }

    /**
     * Creates the directories leading to a file path, so the file itself can then be written. A
     * path ending in "/" is a directory and is created itself.
     */
    @Implementation
    protected static boolean createFullPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File dir = path.endsWith("/") ? new File(path) : new File(path).getParentFile();
        if (dir == null) {
            return true;
        }
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Regular files under dir down to depth levels (1: only the files directly in dir), sorted by
     * name per directory, files of a directory before those of its subdirectories. Null when dir
     * is not a directory.
     */
    @Implementation
    protected static String[] listFiles(String dir, int depth) {
        if (dir == null || !new File(dir).isDirectory()) {
            return null;
        }
        List<String> out = new ArrayList<>();
        String base = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
        collectFiles(new File(dir), base, Math.max(depth, 1), out);
        return out.toArray(new String[0]);
    }

    /**
     * True when a regular file anywhere under dir has one of the extensions (given without the
     * dot, compared ignoring case).
     */
    @Implementation
    protected static boolean hasExtensionsInDir(String dir, String[] extensions) {
        if (dir == null || extensions == null || extensions.length == 0) {
            return false;
        }
        File d = new File(dir);
        if (!d.isDirectory()) {
            return false;
        }
        List<String> wanted = new ArrayList<>();
        for (String ext : extensions) {
            if (ext != null && !ext.isEmpty()) {
                wanted.add((ext.startsWith(".") ? ext.substring(1) : ext).toLowerCase(Locale.ROOT));
            }
        }
        List<String> files = new ArrayList<>();
        collectFiles(d, d.getPath(), Integer.MAX_VALUE, files);
        for (String f : files) {
            if (wanted.contains(getFileExtension(f).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    private static String trimTrailingSlashes(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** For URLs only ("scheme://..."), drops a query or fragment so the name is the path's. */
    private static String stripQuery(String path) {
        if (!path.contains("://")) {
            return path;
        }
        int cut = path.length();
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        if (q >= 0) cut = Math.min(cut, q);
        if (h >= 0) cut = Math.min(cut, h);
        return trimTrailingSlashes(path.substring(0, cut));
    }

    private static void collectFiles(File dir, String prefix, int depth, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
        List<File> subdirs = new ArrayList<>();
        for (File child : children) {
            if (child.isFile()) {
                out.add(prefix + "/" + child.getName());
            } else if (child.isDirectory() && !isSymlink(child)) {
                subdirs.add(child);
            }
        }
        if (depth > 1) {
            for (File sub : subdirs) {
                collectFiles(sub, prefix + "/" + sub.getName(), depth - 1, out);
            }
        }
    }

    private static long sizeOf(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        File[] children = f.isDirectory() && !isSymlink(f) ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    private static boolean copyTree(File src, File dest) {
        if (!dest.isDirectory() && !dest.mkdirs()) {
            return false;
        }
        File[] children = src.listFiles();
        if (children == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                ok &= copyTree(child, target);
            } else if (child.isFile()) {
                ok &= copyOne(child, target);
            }
        }
        return ok;
    }

    private static boolean copyOne(File src, File dest) {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        if (dest.isDirectory()) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            dest.delete();
            return false;
        }
        dest.setLastModified(src.lastModified());
        return true;
    }

    private static void deleteTree(File f) {
        if (f.isDirectory() && !isSymlink(f)) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        f.delete();
    }

    private static boolean isSymlink(File f) {
        return java.nio.file.Files.isSymbolicLink(f.toPath());
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
