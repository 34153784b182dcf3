/*
 * Request body that names an event to delete by videoId and ms, the same pair GameEventInfoAddReq
 * sends when adding one.
 */
package com.lanreto.ralvovel.api.req;

public class GameEventInfoDeleteReq {

    private Integer ms;

    private String videoId;

    public Integer getMs() {
        return ms;
    }

    public String getVideoId() {
        return videoId;
    }


    public void setMs(Integer ms) {
        this.ms = ms;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
