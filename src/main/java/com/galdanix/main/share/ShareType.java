package com.galdanix.main.share;

/**
 * What a share carries; ShareUtils builds the matching media for each.
 */
public enum ShareType {
    SHARE_IMAGE,
    SHARE_URL,
    SHARE_TEXT,
    SHARE_MUSIC,
    SHARE_VIDEO
}
