/*
 * Request body for an upload step that carries the file extension, the video id and a renewal
 * flag.
 */
package com.lanreto.ralvovel.api.req;

public class PreUploadReq {

    /**
     * 文件后缀
     */
    private String ext;

    /**
     * 是否续传
     */
    private boolean renewal;

    /**
     * 视频id
     */
    private String videoId;

    public String getExt() {
        return ext;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isRenewal() {
        return renewal;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * renewal is a primitive boolean, so a new request counts as not resumed (false) until this is
     * called with true.
     */
    public void setRenewal(boolean renewal) {
        this.renewal = renewal;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
