// Stand-in for Tencent COS XML SDK (not served): starts upload tasks that copy a local file or bytes into the service's local bucket folder.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.model.object.PutObjectRequest;

public class TransferManager {

    private final CosXmlService service;
    private final TransferConfig config;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
        this.config = config;
    }

    /**
     * Starts uploading the file at srcPath at once. The uploadId (for resuming) is ignored.
     */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(service, new PutObjectRequest(bucket, cosPath, srcPath));
        task.start();
        return task;
    }

    public COSXMLUploadTask upload(String bucket, String cosPath, byte[] data) {
        COSXMLUploadTask task = new COSXMLUploadTask(service, new PutObjectRequest(bucket, cosPath, data));
        task.start();
        return task;
    }
}
