/*
 * Builds the on-disk paths for one game's save data under the per-system save root from
 * FileDirectoryManager, keyed by the system id and the game id. Two of the getters also migrate
 * saves left in older layouts, as a side effect of being asked for a path. getSramPath renames an
 * SRAM file named only by game id to a name prefixed with the core name. getGameSaveRootPath
 * merges a game folder that sits directly under the default save path into the per-system folder.
 * The other two getters only delegate to FileDirectoryManager.
 */
package com.galdanix.main.utils;

import android.content.Context;

import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;

import java.io.File;

public class GameFilePathManager {

    private final Context mContext;
    private final String gameId;
    private final EmuSystem gameSystem;

    public GameFilePathManager(Context context, String gameId, EmuSystem gameSystem) {
        this.mContext = context;
        this.gameId = gameId;
        this.gameSystem = gameSystem;
    }

    /**
     * 获取游戏 SRAM 存档路径，旧版本存档存在时迁移到新路径
     */
    public String getSramPath() {
        // Both paths sit in <save root>/<system>/<gameId>/. For game id g and core C, the old file
        // is g.srm and the new one is C_g.srm, so each emulator core gets its own SRAM file.
        String oldPath = FileDirectoryManager.getInstance().getDefaultSavePath(gameSystem.getSystemId().name()).getAbsolutePath() + "/" + gameId + "/" + gameId + ".srm";
        String newPath = FileDirectoryManager.getInstance().getDefaultSavePath(gameSystem.getSystemId().name()).getAbsolutePath() + "/" + gameId + "/" + gameSystem.getCoreName().name() + "_" + gameId + ".srm";
        File src = new File(oldPath);
        if (src.exists()) {
            boolean copySuc = FileUtil.copyFile(oldPath, newPath);
            if (copySuc) {
                src.delete();
            }else {
                // If the copy fails, the old file is kept and its path is returned, so the game
                // still loads the existing save rather than an empty new one.
                newPath = oldPath;
            }
        }
        return newPath;
    }

    /**
     * 准备游戏存档路径
     *
     */
    public String getGameSaveRootPath() {
        String root = FileDirectoryManager.getInstance().getDefaultSavePath(gameSystem.getSystemId().name()).getAbsolutePath() + "/" + gameId;
        File rootfile = new File(root);
        if (!rootfile.exists()) {
            rootfile.mkdirs();
        }
        //升级处理
        String pathDeperacted = FileDirectoryManager.getInstance().getDefaultSavePath() + "/" + gameId;
        // Saves from the older folder, which lacks the system segment, are merged into the
        // per-system folder and the old folder is removed once every file has been copied.
        if (FileUtil.isFileExist(pathDeperacted)) {
            if (FileUtil.copyDir(pathDeperacted, root)) {
                FileUtil.deleteDir(pathDeperacted);
            }
        }
        return root;
    }

    /**
     * 获取游戏存档封面图片路径
     *
     */
    public String getStateImgSavePath() {
        return FileDirectoryManager.getInstance().getGameSaveImagePath(gameSystem.getSystemId().name(), gameId).getAbsolutePath();
    }


    /**
     * 获取游戏存档路径
     */
    public String getGameSavePath() {
        return FileDirectoryManager.getInstance().getGameSaveDataPath(gameSystem.getSystemId().name(), gameId).getAbsolutePath();
    }

}
