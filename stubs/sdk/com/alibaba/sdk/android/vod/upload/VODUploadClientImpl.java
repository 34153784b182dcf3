/* Stand-in for the Aliyun VOD upload SDK's com.alibaba.sdk.android.vod.upload.VODUploadClientImpl (served by no
   registry), over the served OSS SDK (com.aliyun.dpa:oss-android-sdk): the members the app calls.
   uploadAddress is Base64 JSON {Endpoint, Bucket, FileName}, uploadAuth Base64 JSON {AccessKeyId, AccessKeySecret,
   SecurityToken, Expiration}; each queued file goes to that address by an OSS resumable upload. */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Uploads queued files one after another; every event reaches the VODUploadCallback on the upload thread. */
public class VODUploadClientImpl {
    private final Context context;
    private final List<UploadFileInfo> files = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private VODUploadCallback callback;
    private long partSize = 1024 * 1024;
    private boolean recordUploadProgress = true;
    private boolean started;
    private UploadFileInfo current;
    private String accessKeyId, accessKeySecret, securityToken;

    public VODUploadClientImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public void setRecordUploadProgressEnabled(boolean enabled) {
        this.recordUploadProgress = enabled;
    }

    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath));
    }

    /** Starts the first waiting file; a start while one is uploading is ignored. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        worker.execute(this::uploadNext);
    }

    /** The auth and address for the file announced by onUploadStarted; its upload begins. */
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        try {
            JSONObject address = decode(uploadAddress);
            info.setAddress(address.getString("Endpoint"), address.getString("Bucket"), address.getString("FileName"));
            if (applyAuth(uploadAuth)) {
                worker.execute(() -> upload(info));
            }
        } catch (Exception e) {
            fail(info, "InvalidUploadAuthOrAddress", String.valueOf(e.getMessage()));
        }
    }

    /** New auth after onUploadTokenExpired: the current file goes on from its recorded parts. */
    public void resumeWithAuth(String uploadAuth) {
        try {
            if (applyAuth(uploadAuth) && current != null) {
                UploadFileInfo info = current;
                worker.execute(() -> upload(info));
            }
        } catch (Exception e) {
            fail(current, "InvalidUploadAuth", String.valueOf(e.getMessage()));
        }
    }

    private void uploadNext() {
        UploadFileInfo next = null;
        synchronized (this) {
            for (UploadFileInfo f : files) {
                if (f.getStatus() == UploadFileInfo.WAIT) {
                    next = f;
                    break;
                }
            }
            current = next;
            if (next == null) {
                started = false;
                return;
            }
            next.setStatus(UploadFileInfo.UPLOADING);
        }
        callback.onUploadStarted(next);
    }

    /** Takes the STS credentials; an expired auth is reported and waits for resumeWithAuth. */
    private boolean applyAuth(String uploadAuth) throws Exception {
        JSONObject auth = decode(uploadAuth);
        accessKeyId = auth.getString("AccessKeyId");
        accessKeySecret = auth.getString("AccessKeySecret");
        securityToken = auth.getString("SecurityToken");
        String expiration = auth.optString("Expiration", "");
        if (!expiration.isEmpty() && OffsetDateTime.parse(expiration).toInstant().toEpochMilli() <= System.currentTimeMillis()) {
            worker.execute(() -> callback.onUploadTokenExpired());
            return false;
        }
        return true;
    }

    private void upload(UploadFileInfo info) {
        OSSClient oss = new OSSClient(context, info.getEndpoint(),
                new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken), new ClientConfiguration());
        String path = info.getFilePath();
        ResumableUploadRequest request = path.startsWith("content://")
                ? new ResumableUploadRequest(info.getBucket(), info.getObject(), Uri.parse(path))
                : new ResumableUploadRequest(info.getBucket(), info.getObject(), path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        request.setPartSize(partSize);
        if (recordUploadProgress) {
            File records = new File(context.getCacheDir(), "vod_upload_records");
            records.mkdirs();
            request.setRecordDirectory(records.getAbsolutePath());
        }
        request.setProgressCallback((r, uploaded, total) -> callback.onUploadProgress(info, uploaded, total));
        try {
            oss.resumableUpload(request);
            info.setStatus(UploadFileInfo.SUCCESS);
            callback.onUploadSucceed(info);
            uploadNext();
        } catch (ServiceException e) {
            if ("SecurityTokenExpired".equals(e.getErrorCode()) || "InvalidAccessKeyId".equals(e.getErrorCode())) {
                callback.onUploadTokenExpired();
            } else {
                fail(info, e.getErrorCode(), e.getRawMessage());
            }
        } catch (ClientException e) {
            // A client error such as a dropped connection fails the file at once: this stub never
            // retries, so onUploadRetry and onUploadRetryResume are never called, whereas the
            // SDK's callback has them for the retries the SDK makes itself.
            fail(info, "UploadFailed", e.getMessage());
        }
    }

    private void fail(UploadFileInfo info, String code, String message) {
        synchronized (this) {
            if (info != null) {
                info.setStatus(UploadFileInfo.FAILURE);
            }
            started = false;
        }
        callback.onUploadFailed(info, code, message);
    }

    private static JSONObject decode(String base64Json) throws Exception {
        return new JSONObject(new String(Base64.decode(base64Json, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
