// Stand-in for Tencent COS XML SDK (not served): a failure found on the client side (bad request, unreadable source, no credentials, local I/O).
package com.tencent.cos.xml.exception;

import com.tencent.qcloud.core.common.QCloudClientException;

public class CosXmlClientException extends QCloudClientException {

    private final int errorCode;

    public CosXmlClientException(int errorCode, String message) {
        super("[" + errorCode + "] " + message);
        this.errorCode = errorCode;
    }

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super("[" + errorCode + "] " + message, cause);
        this.errorCode = errorCode;
    }
}
