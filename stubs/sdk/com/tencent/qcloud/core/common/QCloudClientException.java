// Stand-in for Tencent QCloud core (not served): the client-side failure raised while preparing or sending a request.
package com.tencent.qcloud.core.common;

public class QCloudClientException extends Exception {

    public QCloudClientException(String message) {
        super(message);
    }

    public QCloudClientException(Throwable cause) {
        super(cause);
    }

    public QCloudClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
