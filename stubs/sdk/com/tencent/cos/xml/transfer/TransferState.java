// Stand-in for Tencent COS XML SDK (not served): the states an upload task moves through in the local stand-in.
package com.tencent.cos.xml.transfer;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
