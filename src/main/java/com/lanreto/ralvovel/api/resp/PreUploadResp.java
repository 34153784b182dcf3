/*
 * Returns what a client needs to start an upload: an upload address, an upload auth string, a
 * videoId, a separate thirdVideoId and a requestId. No constructor is declared, so the implicit
 * no-arg one leaves all five fields null.
 */
package com.lanreto.ralvovel.api.resp;

public class PreUploadResp {
    private String requestId;
    private String thirdVideoId;
    private String uploadAddress;
    /**
     * uploadAuth and uploadAddress are opaque strings here; this class neither decodes nor checks
     * them.
     */
    private String uploadAuth;
    private String videoId;

    public String getRequestId() {
        return this.requestId;
    }

    public String getThirdVideoId() {
        return this.thirdVideoId;
    }

    public String getUploadAddress() {
        return this.uploadAddress;
    }

    public String getUploadAuth() {
        return this.uploadAuth;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setThirdVideoId(String thirdVideoId) {
        this.thirdVideoId = thirdVideoId;
    }

    public void setUploadAddress(String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    public void setUploadAuth(String uploadAuth) {
        this.uploadAuth = uploadAuth;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
