// Stand-in for Tencent COS XML SDK (not served): a failure answered by the storage service. The local stand-in never produces one.
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {

    public CosXmlServiceException(String message) {
        super(message);
    }
}
