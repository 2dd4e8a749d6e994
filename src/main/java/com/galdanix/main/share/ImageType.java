package com.galdanix.main.share;

/**
 * Where the image of a share comes from, and so which ShareDataBean field holds it.
 */
public enum ImageType {
    /**
     * A drawable resource id (imageRes).
     */
    IMAGE_RES,
    /**
     * A local file path (imageFileUrl).
     */
    IMAGE_FILE,
    /**
     * Encoded image bytes (shareImagesByte).
     */
    IMAGE_BYTE,
    /**
     * An image URL (imageNetUrl).
     */
    IMAGE_NET_URL
}
