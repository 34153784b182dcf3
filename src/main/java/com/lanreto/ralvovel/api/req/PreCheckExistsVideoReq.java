/*
 * Request body that describes a local video by path, title, size and duration, with plain getters
 * and setters and no validation. Size and duration are boxed Long values, so an unset field is
 * null rather than 0, which keeps an unmeasured file apart from an empty one.
 */
package com.lanreto.ralvovel.api.req;

public class PreCheckExistsVideoReq {

    /**
     * 时长
     */
    private Long videoDuration;

    /**
     * 本地视频路径
     */
    private String videoPath;

    /**
     * 视频文件大小
     */
    private Long videoSize;

    /**
     * 视频名字
     */
    private String videoTitle;


    public Long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public Long getVideoSize() {
        return videoSize;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoDuration(Long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoSize(Long videoSize) {
        this.videoSize = videoSize;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }
}
