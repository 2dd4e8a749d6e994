// Stand-in for Tencent COS XML SDK (not served): a request to store one object, from a local file path or from bytes in memory.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class PutObjectRequest extends CosXmlRequest {

    private final String srcPath;
    private final byte[] data;

    public PutObjectRequest(String bucket, String cosPath, String srcPath) {
        super(bucket, cosPath);
        this.srcPath = srcPath;
        this.data = null;
    }

    public PutObjectRequest(String bucket, String cosPath, byte[] data) {
        super(bucket, cosPath);
        this.srcPath = null;
        this.data = data;
    }

    /**
     * Null when the request uploads bytes.
     */
    public String getSrcPath() {
        return srcPath;
    }

    /**
     * Null when the request uploads a file.
     */
    public byte[] getData() {
        return data;
    }
}
