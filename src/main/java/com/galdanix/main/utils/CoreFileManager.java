/*
 * Installs core files from the bundled cores.7z asset into the app's files directory and keeps a
 * JSON record of what is installed in installed_cores.json. The bundled list in the
 * core_files_info.json asset drives everything: preInstall compares it with the record to pick the
 * cores to extract, and installLocalCoreFile extracts a single named core. After a successful
 * extraction the record is rewritten, either whole by preInstall or one entry at a time through
 * updateCoreFileConfig, and removeCoreFileConfig drops entries. When writing the record fails, the
 * file is deleted, so once it is gone the next preInstall treats every bundled core as not
 * installed.
 */
package com.galdanix.main.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ZipUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreFileManager {
    private static final String TAG = "CoreFileManager";

    /**
     * Chooses which bundled cores to extract and what the new record holds. Example: bundled [A
     * v2, B v1] and record [A v1], with A present on disk. A is newer, so it is extracted and
     * recorded as v2. B is absent from the record, so it is extracted and added only when
     * forceInstall is true, and is otherwise left out of the new record. Record entries whose
     * names are not in the bundled list are not carried over.
     */
    public static void preInstall(BaseActivity context, boolean forceInstall) {
        Gson gson = new Gson();
        final String installedCoresConfigFilePath = context.getFilesDir().getAbsolutePath() + "/installed_cores.json";
        String coreFileInfoJsonStr = FileUtil.readAssetToString(context, "core_files_info.json");
        // An empty asset read ends the method with nothing extracted and the record untouched.
        if (coreFileInfoJsonStr.isEmpty()) {
            PLogger.error(TAG, "preInstall: Failed to read pre-install cores config.");
            return;
        }

        List<CoreFileInfo> coreFileInfos = gson.fromJson(coreFileInfoJsonStr, new TypeToken<List<CoreFileInfo>>() {
        }.getType());
        if (coreFileInfos.isEmpty()) {
            PLogger.error(TAG, "preInstall: No cores config found , json parse failed.");
            return;
        }

        List<String> needInstallCores = new ArrayList<>();
        final List<CoreFileInfo> installedCoresConfigs = new ArrayList<>();

        // Without a record, or with an empty read of it below, every bundled core is extracted and
        // recorded, whatever forceInstall says.
        if (!FileUtil.isFileExist(installedCoresConfigFilePath)) {
            installedCoresConfigs.addAll(coreFileInfos);
            installedCoresConfigs.stream().map(CoreFileInfo::getFileName).forEach(needInstallCores::add);
        } else {
            String installedCoresJsonStr = FileUtil.readFileToString(installedCoresConfigFilePath);
            if (installedCoresJsonStr.isEmpty()) {
                PLogger.error(TAG, "preInstall: Failed to read installed cores config.");
                installedCoresConfigs.addAll(coreFileInfos);
                installedCoresConfigs.stream().map(CoreFileInfo::getFileName).forEach(needInstallCores::add);
            } else {
                List<CoreFileInfo> installedCoresConfig = gson.fromJson(installedCoresJsonStr, new TypeToken<List<CoreFileInfo>>() {
                }.getType());

                // Each bundled entry is matched to a record entry by file name only; if several
                // share a name, findAny may pick any of them.
                for (CoreFileInfo coreFileInfo : coreFileInfos) {
                    Optional<CoreFileInfo> installedCoreFileInfoOpt = installedCoresConfig.stream()
                            .filter(it -> it.getFileName().equals(coreFileInfo.getFileName()))
                            .findAny();

                    if (installedCoreFileInfoOpt.isEmpty()) {
                        if (!forceInstall) {
                            continue;
                        }

                        installedCoresConfigs.add(coreFileInfo);
                        needInstallCores.add(coreFileInfo.getFileName());
                        continue;
                    }

                    CoreFileInfo installedCoreFileInfo = installedCoreFileInfoOpt.get();
                    // The core is assumed to sit directly under the files directory, under its
                    // recorded file name.
                    boolean coreFileExists = FileUtil.isFileExist(context.getFilesDir().getAbsolutePath() + "/" + installedCoreFileInfo.getFileName());

                    // The recorded entry is kept only if the bundled version is not newer and the
                    // file still exists, so a deleted file forces re-extraction even at the same
                    // version.
                    if (coreFileInfo.getVersionCode() <= installedCoreFileInfo.getVersionCode() && coreFileExists) {
                        installedCoresConfigs.add(installedCoreFileInfo);
                    } else {
                        needInstallCores.add(coreFileInfo.getFileName());
                        installedCoresConfigs.add(coreFileInfo);
                    }
                }
            }
        }

        // When every core is current, nothing is extracted and the record is not rewritten.
        if (needInstallCores.isEmpty()) {
            PLogger.info(TAG, "preInstall: No cores need to be installed or updated.");
            return;
        }

        context.showLoading("正在安装核心文件...");
        // Only the chosen names are extracted from cores.7z into the files directory, while the
        // loading dialog shows progress.
        ZipUtil.unZipFileFromAssert(context, "cores.7z", context.getFilesDir().getAbsolutePath(), needInstallCores.toArray(new String[0]), new ZipUtil.OnZipListener() {
            @Override
            public boolean onProgress(int progress) {
                context.setLoadingDialogProgress("正在安装核心文件...", progress);
                return true;
            }

            @Override
            public void onFinish(boolean success) {
                context.hideLoading();
                if (!success) {
                    return;
                }

                // The record is written only after a successful extraction, so a failed run leaves
                // the old record and the same cores are picked again next time.
                String installedCoresConfigJson = gson.toJson(installedCoresConfigs);
                boolean writeSuccess = FileUtil.writeBytesToFile(installedCoresConfigJson.getBytes(), installedCoresConfigFilePath);
                // Deleting a record that could not be written makes the next call treat the
                // install as fresh rather than read a file whose contents are unknown.
                if (!writeSuccess) {
                    FileUtil.deleteFile(installedCoresConfigFilePath);
                }
            }
        }, true);
    }

    /**
     * Reads the record, replaces the matching entry or appends a new one, and writes it back; an
     * empty read starts from an empty list. Matching uses CoreFileInfo.equals through indexOf.
     * Being static synchronized, it shares the class lock with removeCoreFileConfig, so their
     * read-modify-write cycles do not interleave.
     */
    public static synchronized void updateCoreFileConfig(Context context, CoreFileInfo coreFileInfo) {
        Gson gson = new Gson();
        final String installedCoresConfigPath = context.getFilesDir().getAbsolutePath() + "/installed_cores.json";
        String content = FileUtil.readFileToString(installedCoresConfigPath);
        List<CoreFileInfo> installedCoresConfig;
        if (content.isEmpty()) {
            installedCoresConfig = new ArrayList<>();
        } else {
            installedCoresConfig = gson.fromJson(content, new TypeToken<List<CoreFileInfo>>() {
            }.getType());
        }

        int index = installedCoresConfig.indexOf(coreFileInfo);
        if (index >= 0) {
            installedCoresConfig.set(index, coreFileInfo);
        } else {
            installedCoresConfig.add(coreFileInfo);
        }

        boolean writeSuccess = FileUtil.writeBytesToFile(gson.toJson(installedCoresConfig).getBytes(), installedCoresConfigPath);
        if (!writeSuccess) {
            FileUtil.deleteFile(installedCoresConfigPath);
        }
    }

    /**
     * Removes the entry equal to coreFileInfo and rewrites the record; when the read is empty or
     * no entry matches, it returns without writing anything.
     */
    public static synchronized void removeCoreFileConfig(Context context, CoreFileInfo coreFileInfo) {
        Gson gson = new Gson();
        final String installedCoresConfigPath = context.getFilesDir().getAbsolutePath() + "/installed_cores.json";
        String content = FileUtil.readFileToString(installedCoresConfigPath);
        if (content.isEmpty()) {
            return;
        }

        List<CoreFileInfo> installedCoresConfig = gson.fromJson(content, new TypeToken<List<CoreFileInfo>>() {
        }.getType());
        int index = installedCoresConfig.indexOf(coreFileInfo);
        if (index >= 0) {
            installedCoresConfig.remove(index);
        } else {
            return;
        }

        boolean writeSuccess = FileUtil.writeBytesToFile(gson.toJson(installedCoresConfig).getBytes(), installedCoresConfigPath);
        if (!writeSuccess) {
            FileUtil.deleteFile(installedCoresConfigPath);
        }
    }

    /**
     * Looks up a bundled entry by file name in core_files_info.json; returns null when the asset
     * reads empty or no entry has that name.
     */
    public static CoreFileInfo getLocalCoreFileInfo(Context context, String coreFileName) {
        Gson gson = new Gson();
        final String coreFileInfoPath = "core_files_info.json";
        String content = FileUtil.readAssetToString(context, coreFileInfoPath);

        if (content.isEmpty()) {
            return null;
        }

        List<CoreFileInfo> coreFileInfos = gson.fromJson(content, new TypeToken<List<CoreFileInfo>>() {
        }.getType());
        return coreFileInfos.stream().filter(it -> it.getFileName().equals(coreFileName)).findAny().orElse(null);
    }

    /**
     * Extracts one bundled core by name and, on success, records it through updateCoreFileConfig.
     * Returns false without extracting when the asset reads empty, lists nothing or has no entry
     * with that name.
     */
    public static boolean installLocalCoreFile(Context context, String coreFileName) {
        Gson gson = new Gson();
        final String coreFileInfoPath = "core_files_info.json";
        String coreFileInfoJsonStr = FileUtil.readAssetToString(context, coreFileInfoPath);
        if (coreFileInfoJsonStr.isEmpty()) {
            PLogger.error(TAG, "installLocalCoreFile: Failed to read pre-install cores config.");
            return false;
        }

        List<CoreFileInfo> coreFileInfos = gson.fromJson(coreFileInfoJsonStr, new TypeToken<List<CoreFileInfo>>() {
        }.getType());
        if (coreFileInfos.isEmpty()) {
            PLogger.error(TAG, "installLocalCoreFile: No cores config found , json parse failed.");
            return false;
        }

        Optional<CoreFileInfo> coreFileInfoOptional = coreFileInfos.stream().filter(it -> it.getFileName().equals(coreFileName)).findAny();
        if (coreFileInfoOptional.isEmpty()) {
            PLogger.error(TAG, "installLocalCoreFile: No core config found for " + coreFileName);
            return false;
        }

        CoreFileInfo coreFileInfo = coreFileInfoOptional.get();
        // The listener cannot assign a local variable, so the outcome passed to onFinish goes into
        // this holder; it stays false unless onFinish has set it by the time it is read below.
        AtomicBoolean success = new AtomicBoolean(false);

        ZipUtil.unZipFileFromAssert(context, "cores.7z", context.getFilesDir().getAbsolutePath(), new String[]{coreFileInfo.getFileName()}, new ZipUtil.OnZipListener() {
            @Override
            public boolean onProgress(int progress) {
                return true;
            }

            @Override
            public void onFinish(boolean s) {
                success.set(s);
            }
        }, false);

        // The record is updated only when extraction reported success.
        if (success.get()) {
            updateCoreFileConfig(context, coreFileInfo);
        }

        return success.get();
    }
}
