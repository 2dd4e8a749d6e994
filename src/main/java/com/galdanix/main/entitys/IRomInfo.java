/*
 * Read-only identity of a ROM file that is both Serializable and Parcelable.
 */
package com.galdanix.main.entitys;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * Rom文件信息接口
 */

public interface IRomInfo extends Serializable, Parcelable {
    String getDataId();

    String getGameId();

    String getFilename();

    String getEmulatorshortname();
}
