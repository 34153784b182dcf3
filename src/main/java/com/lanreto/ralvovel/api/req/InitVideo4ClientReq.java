/*
 * Request body that describes a video for initialization: its file location, size, duration,
 * dimensions, frame rate, cover, title, description, tags, source and upload type, plus a point
 * file path and a reload flag. Every field is a plain property with a getter and setter and no
 * checks, so callers must fill in what the server expects. The numeric fields are boxed, so they
 * stay null until set.
 */
package com.lanreto.ralvovel.api.req;

import java.math.BigDecimal;

public class InitVideo4ClientReq {

    /**
     * Long rather than Integer, so large time values fit without overflow.
     */
    private Long captureTime;

    private String pointFilePath;

    /**
     * Primitive boolean, so a request built without setReload always carries false; the getter
     * follows the boolean bean name isReload.
     */
    private boolean reload;

    private String title;

    private String uploadType;

    private String videoCover;

    private String videoDesc;

    /**
     * Long, so durations past Integer's limit of 2,147,483,647 still fit.
     */
    private Long videoDuration;

    /**
     * BigDecimal keeps fractional rates such as 29.97 exact instead of rounding them to a binary
     * float.
     */
    private BigDecimal videoFps;

    private Integer videoHeight;

    private String videoId;

    private String videoPath;

    /**
     * Long, so sizes above 2,147,483,647 do not overflow as they would in an Integer.
     */
    private Long videoSize;

    private String videoSource;

    /**
     * A single string rather than a list; any separator between tags is left to the caller.
     */
    private String videoTags;

    private Integer videoWidth;

    public Long getCaptureTime() {
        return captureTime;
    }

    public String getPointFilePath() {
        return pointFilePath;
    }

    public String getTitle() {
        return title;
    }

    public String getUploadType() {
        return uploadType;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public Long getVideoDuration() {
        return videoDuration;
    }

    public BigDecimal getVideoFps() {
        return videoFps;
    }

    public Integer getVideoHeight() {
        return videoHeight;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public Long getVideoSize() {
        return videoSize;
    }

    public String getVideoSource() {
        return videoSource;
    }

    public String getVideoTags() {
        return videoTags;
    }

    public Integer getVideoWidth() {
        return videoWidth;
    }

    public boolean isReload() {
        return reload;
    }

    public void setCaptureTime(Long captureTime) {
        this.captureTime = captureTime;
    }

    public void setPointFilePath(String pointFilePath) {
        this.pointFilePath = pointFilePath;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public void setVideoDuration(Long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoFps(BigDecimal videoFps) {
        this.videoFps = videoFps;
    }

    public void setVideoHeight(Integer videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoSize(Long videoSize) {
        this.videoSize = videoSize;
    }

    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoTags(String videoTags) {
        this.videoTags = videoTags;
    }

    public void setVideoWidth(Integer videoWidth) {
        this.videoWidth = videoWidth;
    }
}
