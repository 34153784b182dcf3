/*
 * Request body that carries a video's id, its address and a list of image strings, held in plain
 * fields with getters and setters.
 */
package com.lanreto.ralvovel.api.req;

import java.util.List;

public class AiAnalysisVideoReq {

    /**
     * Stored as passed, not copied, so later changes to the caller's list show up in this request.
     */
    private List<String> images;

    private String videoId;

    /**
     * 视频地址
     */
    private String videoUrl;

    public List<String> getImages() {
        return images;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
