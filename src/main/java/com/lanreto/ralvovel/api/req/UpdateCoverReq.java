/*
 * Request body that pairs a videoId with the new videoCover value to store for it.
 */
package com.lanreto.ralvovel.api.req;

public class UpdateCoverReq {

    private String videoCover;

    private String videoId;

    public String getVideoCover() {
        return videoCover;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
