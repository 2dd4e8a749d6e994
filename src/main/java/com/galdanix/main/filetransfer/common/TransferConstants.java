/*
 * Holds the fixed port number, 1990, that the file-transfer code shares as one constant.
 */
package com.galdanix.main.filetransfer.common;

public class TransferConstants {
    // 端口
    public static final int PORT = 1990;
}
