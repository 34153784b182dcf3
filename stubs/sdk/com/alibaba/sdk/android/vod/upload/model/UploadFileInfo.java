/* Stand-in for the Aliyun VOD upload SDK's com.alibaba.sdk.android.vod.upload.model.UploadFileInfo (served by no
   registry): one queued file, the OSS address it goes to and its state. */
package com.alibaba.sdk.android.vod.upload.model;

public class UploadFileInfo {
    public static final int WAIT = 0, UPLOADING = 1, SUCCESS = 2, FAILURE = 3;

    private final String filePath;
    private String endpoint, bucket, object;
    private int status = WAIT;

    public UploadFileInfo(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObject() {
        return object;
    }

    public int getStatus() {
        return status;
    }

    public void setAddress(String endpoint, String bucket, String object) {
        this.endpoint = endpoint;
        this.bucket = bucket;
        this.object = object;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
