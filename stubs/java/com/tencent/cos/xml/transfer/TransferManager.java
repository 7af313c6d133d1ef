/* Stand-in (stubs/) for the Tencent COS Android SDK, which no registry here serves: only what this project calls. */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;

public class TransferManager {

    private final CosXmlSimpleService service;
    private final TransferConfig config;

    public TransferManager(CosXmlSimpleService service, TransferConfig config) {
        this.service = service;
        this.config = config;
    }

    /** Starts sending srcPath to the object cosPath of the bucket and returns its task. */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(service, config.partSize, bucket + "/" + cosPath, srcPath, uploadId);
        task.resume();
        return task;
    }
}
