/*
 * Request body pairing a video id with a path; both are filled through setters and this class
 * never reads them.
 */
package com.lanreto.ralvovel.api.req;

public class UpdateVideoUriReq {
    private String videoId;
    private String videoPath;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
