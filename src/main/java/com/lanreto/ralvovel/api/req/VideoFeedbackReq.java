/*
 * Request body pairing a video id with feedback text; both are final and set by the constructor.
 */
package com.lanreto.ralvovel.api.req;

public class VideoFeedbackReq {
    private final String videoId;
    private final String content;

    public VideoFeedbackReq(String videoId, String content) {
        this.videoId = videoId;
        this.content = content;
    }
}
