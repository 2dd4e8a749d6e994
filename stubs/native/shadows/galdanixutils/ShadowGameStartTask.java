// Stand-in for the GaldaNixUtils native library (GameStartTask's natives), as a Robolectric shadow: prepares a game on a worker thread (core install from the bundled or downloaded core file, game file, hash) and answers through the task's Java callbacks.
package shadows.galdanixutils;

import android.content.Context;

import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.GameStartTask;
import com.galdanix.runtime.utils.ZipUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * startGame(romPath, systemId, coreName, computeHash) - the declared parameter names (jarPath,
 * ParamJson, msgType, skipIntro) are not what GameListHelper passes - runs on its own thread:
 * <ol>
 * <li>the core: the file coreFileName in the core folder (the app's files folder, as
 * FileDirectoryManager.getCorePath). When it is missing, or installed_cores.json records an older
 * version than the remote list and callForceUpdateCoreOnGameStart(coreFileName) says to update,
 * callPreCoreInstall(coreFileName) may install the bundled core; if it doesn't, the core is
 * downloaded from the remote list's fileUrl (an archive under the stubs data folder, else the
 * core file the build made in target/stub-cores, system property stubs.cores), unpacked,
 * checked against its md5 and recorded in installed_cores.json;</li>
 * <li>the game: romPath itself when the core reads its extension; an archive the core can't read
 * is unpacked into the folder of the same name beside it (kept for the next start) and the game
 * file found there, the core's preferred extension first; a J2ME jar is converted with the
 * task's convert;</li>
 * <li>the md5 of the game file when computeHash is set;</li>
 * <li>callOnReadyStart(gameLocalPath, hash) - hash "" when not computed - or callOnFailed(reason)
 * at the first step that fails. onProgressCallback reports each step from the worker thread;
 * false from it cancels the start.</li>
 * </ol>
 * After destroy() the task stops at its next step and calls nothing more.
 */
@Implements(GameStartTask.class)
public class ShadowGameStartTask {

    private static final AtomicLong IDS = new AtomicLong();

    @RealObject
    private GameStartTask real;

    private volatile Context context;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    @Implementation
    protected static long init(GameStartTask obj, Context ctx) {
        ShadowGameStartTask shadow = Shadow.extract(obj);
        shadow.context = ctx;
        return IDS.incrementAndGet();
    }

    @Implementation
    protected void startGame(String romPath, String systemId, String coreName, boolean computeHash) {
        Context ctx = context != null ? context : RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> {
            try {
                run(ctx, romPath, systemId, coreName, computeHash);
            } catch (Cancelled cancelled) {
                // destroyed or refused by onProgressCallback: already handled
            } catch (Throwable t) {
                fail("游戏启动失败: " + t);
            }
        }, "GameStartTask-" + IDS.incrementAndGet());
        worker.setDaemon(true);
        worker.start();
    }

    @Implementation
    protected void destroy() {
        destroyed.set(true);
    }

    // ---- steps ----

    private void run(Context ctx, String romPath, String systemId, String coreName, boolean computeHash) throws Exception {
        progress(0, "正在检查模拟器核心...");
        EmuSystem system = ShadowEmuSystemManager.lookup(systemId, coreName);
        if (system == null) {
            fail("未找到模拟器核心: " + systemId + (coreName == null ? "" : " / " + coreName));
            return;
        }
        String coreFileName = system.getCoreFileName();
        if (coreFileName != null && !coreFileName.isEmpty()) {
            if (!ensureCore(ctx, coreFileName)) {
                return;
            }
        }
        progress(60, "正在准备游戏文件...");
        if (romPath == null || romPath.isEmpty()) {
            fail("游戏文件不存在");
            return;
        }
        File game = resolveGame(new File(romPath), extensions(system));
        if (game == null) {
            return;
        }
        String hash = "";
        if (computeHash) {
            progress(80, "正在校验游戏文件...");
            hash = md5WithProgress(game, 80, 98, "正在校验游戏文件");
        }
        String gamePath = game.getAbsolutePath();
        if (system.getSystemId() == EmuSystemId.JAVA) {
            progress(98, "正在转换 Jar 文件...");
            gamePath = convertJar(game);
            if (gamePath == null) {
                fail("Jar 文件转换失败: " + game.getName());
                return;
            }
        }
        progress(100, "正在启动游戏...");
        checkAlive();
        ReflectionHelpers.callInstanceMethod(GameStartTask.class, real, "callOnReadyStart",
                ClassParameter.from(String.class, gamePath), ClassParameter.from(String.class, hash));
    }

    /** True when the core file is in place (installed now or before). */
    private boolean ensureCore(Context ctx, String coreFileName) throws Exception {
        File coreDir = coreDir(ctx);
        File coreFile = new File(coreDir, coreFileName);
        CoreFileInfo remote = ShadowEmuSystemManager.remoteCoreFileInfo(coreFileName);
        boolean install = !coreFile.isFile();
        if (!install && remote != null) {
            int installedVersion = installedVersionCode(coreDir, coreFileName);
            if (installedVersion >= 0 && installedVersion < remote.getVersionCode()) {
                install = callBoolean("callForceUpdateCoreOnGameStart", coreFileName);
            }
        }
        if (!install) {
            return true;
        }
        progress(5, "正在安装模拟器核心...");
        if (callBoolean("callPreCoreInstall", coreFileName) && coreFile.isFile()) {
            return true;
        }
        checkAlive();
        if (remote == null || remote.getFileUrl() == null || remote.getFileUrl().isEmpty()) {
            fail("模拟器核心未安装,且无法获取核心下载信息: " + coreFileName);
            return false;
        }
        File source = ShadowEmuSystemManager.dataFile(remote.getFileUrl());
        if (!source.isFile()) {
            // the core file the build made (a loadable empty library, target/stub-cores)
            source = new File(System.getProperty("stubs.cores", "target/stub-cores"), coreFileName);
        }
        if (!source.isFile()) {
            fail("模拟器核心下载失败: " + coreFileName);
            return false;
        }
        if (!coreDir.isDirectory() && !coreDir.mkdirs()) {
            fail("模拟器核心安装失败: 无法创建目录 " + coreDir);
            return false;
        }
        String archiveName = source.getName();
        File download = new File(coreDir, archiveName + ".download");
        try {
            copyWithProgress(source, download, 10, 45, "正在下载模拟器核心");
            progress(45, "正在安装模拟器核心...");
            File staged = new File(coreDir, coreFileName + ".tmp");
            if (archiveName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                if (!extractEntry(download, coreFileName, staged)) {
                    fail("模拟器核心安装失败: 压缩包中没有 " + coreFileName);
                    return false;
                }
            } else if (!download.renameTo(staged)) {
                fail("模拟器核心安装失败: " + coreFileName);
                return false;
            }
            String expected = remote.getFileHash();
            if (expected != null && !expected.isEmpty()) {
                String actual;
                try (InputStream in = new FileInputStream(staged)) {
                    actual = ShadowEmuSystemManager.md5Hex(in);
                }
                if (!expected.equalsIgnoreCase(actual)) {
                    staged.delete();
                    fail("模拟器核心校验失败: " + coreFileName);
                    return false;
                }
            }
            Files.move(staged.toPath(), coreFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            recordInstalled(coreDir, remote);
            return true;
        } finally {
            download.delete();
        }
    }

    /** The file to start, or null after reporting the failure. */
    private File resolveGame(File rom, List<String> extensions) throws Exception {
        if (rom.isDirectory()) {
            File found = findGame(rom, extensions);
            if (found == null) {
                fail("目录中没有可运行的游戏文件: " + rom.getName());
            }
            return found;
        }
        String ext = extension(rom.getName());
        File folder = new File(rom.getParentFile(), baseName(rom.getName()));
        if (!rom.isFile()) {
            // The download may already have been unpacked into its folder.
            File found = folder.isDirectory() ? findGame(folder, extensions) : null;
            if (found == null) {
                fail("游戏文件不存在: " + rom.getAbsolutePath());
            }
            return found;
        }
        if (extensions.contains(ext)) {
            return rom;
        }
        if (!"zip".equals(ext) && !"7z".equals(ext)) {
            fail("不支持的游戏文件格式: ." + ext);
            return null;
        }
        File found = folder.isDirectory() ? findGame(folder, extensions) : null;
        if (found != null) {
            return found;
        }
        progress(62, "正在解压游戏文件...");
        boolean unpacked = "zip".equals(ext) ? unzip(rom, folder) : un7z(rom, folder);
        if (!unpacked) {
            fail("游戏文件解压失败: " + rom.getName());
            return null;
        }
        found = findGame(folder, extensions);
        if (found == null) {
            fail("压缩包中没有可运行的游戏文件: " + rom.getName());
        }
        return found;
    }

    private String convertJar(File jar) {
        String outputDir = null;
        try {
            String assets = FileDirectoryManager.getInstance().getCoreAssetsPath("j2meloader");
            if (assets != null && !assets.isEmpty()) {
                outputDir = new File(assets, "converted").getAbsolutePath();
            }
        } catch (Throwable ignored) {
            // not answered: fall back beside the jar
        }
        if (outputDir == null) {
            outputDir = new File(jar.getParentFile(), "converted").getAbsolutePath();
        }
        return ReflectionHelpers.callInstanceMethod(GameStartTask.class, real, "convert",
                ClassParameter.from(String.class, jar.getAbsolutePath()), ClassParameter.from(String.class, outputDir));
    }

    // ---- callbacks ----

    private void progress(int percent, String status) {
        checkAlive();
        if (!real.onProgressCallback(percent, status)) {
            fail("已取消启动游戏");
            throw new Cancelled();
        }
    }

    private boolean callBoolean(String method, String arg) {
        checkAlive();
        Boolean result = ReflectionHelpers.callInstanceMethod(GameStartTask.class, real, method,
                ClassParameter.from(String.class, arg));
        return result != null && result;
    }

    private void fail(String reason) {
        if (destroyed.get()) {
            return;
        }
        ReflectionHelpers.callInstanceMethod(GameStartTask.class, real, "callOnFailed",
                ClassParameter.from(String.class, reason));
    }

    private void checkAlive() {
        if (destroyed.get()) {
            throw new Cancelled();
        }
    }

    private static final class Cancelled extends RuntimeException {
        Cancelled() {
            super(null, null, false, false);
        }
    }

    // ---- files ----

    private static File coreDir(Context ctx) {
        return ctx.getFilesDir();
    }

    /** Version code recorded in installed_cores.json, or -1 when unrecorded. */
    private static int installedVersionCode(File coreDir, String coreFileName) {
        for (JsonElement element : readInstalled(coreDir)) {
            if (element.isJsonObject() && element.getAsJsonObject().has("fileName")
                    && coreFileName.equals(element.getAsJsonObject().get("fileName").getAsString())) {
                JsonElement code = element.getAsJsonObject().get("versionCode");
                return code == null ? 0 : code.getAsInt();
            }
        }
        return -1;
    }

    private static JsonArray readInstalled(File coreDir) {
        File file = new File(coreDir, "installed_cores.json");
        if (!file.isFile()) {
            return new JsonArray();
        }
        try {
            JsonElement json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    /** Replaces or appends the core's entry, in CoreFileManager's format (a list of CoreFileInfo). */
    private static synchronized void recordInstalled(File coreDir, CoreFileInfo info) throws IOException {
        JsonArray installed = readInstalled(coreDir);
        JsonArray updated = new JsonArray();
        boolean replaced = false;
        for (JsonElement element : installed) {
            if (element.isJsonObject() && element.getAsJsonObject().has("fileName")
                    && info.getFileName().equals(element.getAsJsonObject().get("fileName").getAsString())) {
                updated.add(new Gson().toJsonTree(info));
                replaced = true;
            } else {
                updated.add(element);
            }
        }
        if (!replaced) {
            updated.add(new Gson().toJsonTree(info));
        }
        Files.write(new File(coreDir, "installed_cores.json").toPath(),
                new Gson().toJson(updated).getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> extensions(EmuSystem system) {
        List<String> result = new ArrayList<>();
        String list = system.getSupportedExtensions();
        if (list != null) {
            for (String ext : list.split("\\|")) {
                if (!ext.trim().isEmpty()) {
                    result.add(ext.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return result;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** The game file in a folder: the core's most preferred extension, then the shallowest path. */
    private static File findGame(File folder, List<String> extensions) {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        File best = null;
        int bestRank = Integer.MAX_VALUE;
        for (File file : files) {
            int rank = extensions.indexOf(extension(file.getName()));
            if (rank < 0) {
                continue;
            }
            if (best == null || rank < bestRank
                    || (rank == bestRank && compareByDepth(file, best) < 0)) {
                best = file;
                bestRank = rank;
            }
        }
        return best;
    }

    private static int compareByDepth(File a, File b) {
        int depthA = a.getAbsolutePath().split("/").length;
        int depthB = b.getAbsolutePath().split("/").length;
        return depthA != depthB ? Integer.compare(depthA, depthB) : a.getAbsolutePath().compareTo(b.getAbsolutePath());
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    private void copyWithProgress(File source, File target, int from, int to, String title) throws IOException {
        long total = Math.max(1, source.length());
        long done = 0;
        int last = -1;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[256 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / total);
                if (percent != last) {
                    last = percent;
                    progress(from + (to - from) * percent / 100, title + " " + percent + "%");
                }
            }
        }
    }

    private static boolean extractEntry(File archive, String fileName, File target) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.substring(name.lastIndexOf('/') + 1).equals(fileName)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean unzip(File archive, File folder) throws IOException {
        File staging = new File(folder.getParentFile(), folder.getName() + ".unpacking");
        deleteTree(staging);
        try (ZipFile zip = new ZipFile(archive)) {
            long total = 0;
            List<ZipEntry> entries = new ArrayList<>();
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                entries.add(entry);
                total += Math.max(0, entry.getSize());
            }
            total = Math.max(1, total);
            long done = 0;
            String root = staging.getCanonicalPath() + File.separator;
            for (ZipEntry entry : entries) {
                File out = new File(staging, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                done += Math.max(0, entry.getSize());
                progress(62 + (int) (18 * done / total), "正在解压游戏文件 " + (100 * done / total) + "%");
            }
        } catch (IOException e) {
            deleteTree(staging);
            return false;
        }
        deleteTree(folder);
        return staging.renameTo(folder);
    }

    /** 7z goes through the app's ZipUtil, synchronously. */
    private boolean un7z(File archive, File folder) throws InterruptedException {
        AtomicBoolean ok = new AtomicBoolean(false);
        CountDownLatch finished = new CountDownLatch(1);
        folder.mkdirs();
        ZipUtil.unZipFile(archive.getAbsolutePath(), folder.getAbsolutePath(), null, new ZipUtil.OnZipListener() {
            @Override
            public boolean onProgress(int percent) {
                if (destroyed.get()) {
                    return false;
                }
                return real.onProgressCallback(62 + 18 * Math.max(0, Math.min(100, percent)) / 100,
                        "正在解压游戏文件 " + percent + "%");
            }

            @Override
            public void onFinish(boolean result) {
                ok.set(result);
                finished.countDown();
            }
        }, true);
        // A synchronous unpack has finished by now; otherwise wait for it.
        if (!finished.await(10, TimeUnit.MINUTES)) {
            return false;
        }
        return ok.get();
    }

    private String md5WithProgress(File file, int from, int to, String title) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long total = Math.max(1, file.length());
            long done = 0;
            int last = -1;
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[256 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                    done += n;
                    int percent = (int) (done * 100 / total);
                    if (percent != last) {
                        last = percent;
                        progress(from + (to - from) * percent / 100, title + " " + percent + "%");
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
