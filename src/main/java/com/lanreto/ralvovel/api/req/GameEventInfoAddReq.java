/*
 * Request body for adding an event to a video: the event type, the court side it applies to, and
 * its ms value, keyed by videoId.
 */
package com.lanreto.ralvovel.api.req;

public class GameEventInfoAddReq {

    private String courtSide;

    private String eventType;

    /**
     * Boxed Integer, so it can stay null when unset instead of quietly defaulting to 0.
     */
    private Integer ms;

    private String videoId;

    public String getCourtSide() {
        return courtSide;
    }

    public String getEventType() {
        return eventType;
    }

    public Integer getMs() {
        return ms;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setCourtSide(String courtSide) {
        this.courtSide = courtSide;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setMs(Integer ms) {
        this.ms = ms;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
