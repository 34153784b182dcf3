/*
 * Request body that updates a video's basic properties, keyed by videoId: path, size, duration,
 * width, height, frame rate and status. Its media fields use the same types as
 * InitVideo4ClientReq, so values measured for one request can be copied into the other without
 * conversion.
 */
package com.lanreto.ralvovel.api.req;

import java.math.BigDecimal;

public class UpdateVideoBasicReq {

    private Long videoDuration;

    /**
     * BigDecimal, so a rate such as 29.97 is sent exactly rather than as a rounded binary float.
     */
    private BigDecimal videoFps;

    private Integer videoHeight;

    private String videoId;

    private String videoPath;

    /**
     * Long, so sizes past Integer's 2,147,483,647 still fit.
     */
    private Long videoSize;

    /**
     * 视频状态
     */
    private String videoStatus;

    private Integer videoWidth;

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

    public String getVideoStatus() {
        return videoStatus;
    }

    public Integer getVideoWidth() {
        return videoWidth;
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

    public void setVideoStatus(String videoStatus) {
        this.videoStatus = videoStatus;
    }

    public void setVideoWidth(Integer videoWidth) {
        this.videoWidth = videoWidth;
    }
}
