/*
 * Describes one detected game event tied to a video: event type, court side, a time offset in ms,
 * hit details such as hit type, wing, velocity, shot, spin and net type, and bounding boxes for
 * player and racket. Setters store values as given and getters read them back; no field is
 * validated or converted. toString prints only a few identifying fields.
 */
package com.lanreto.ralvovel.api.resp;

/**
 * No constructor is declared, so the implicit no-arg one leaves every field null until a setter
 * runs.
 */
public class GameEventInfoResp {
    /**
     * Ball point, bounding boxes and velocity are held as strings rather than numbers, so any
     * coordinates or units must be parsed by the caller in the producer's format.
     */
    private String ballPoint;
    private String courtSide;
    private String eventType;
    private String hitPlayerBoundingBox;
    private String hitRacketBoundingBox;
    private String hitType;
    private String hitVelocity;
    private String hitWing;
    /**
     * ms and rotation are Integer wrappers and can be null. Unboxing them into int without a null
     * check throws NullPointerException.
     */
    private Integer ms;
    private String netType;
    private Integer rotation;
    private String shotType;
    private String spinType;
    private String videoId;

    public String getBallPoint() {
        return this.ballPoint;
    }

    public String getCourtSide() {
        return this.courtSide;
    }

    public String getEventType() {
        return this.eventType;
    }

    public String getHitPlayerBoundingBox() {
        return this.hitPlayerBoundingBox;
    }

    public String getHitRacketBoundingBox() {
        return this.hitRacketBoundingBox;
    }

    public String getHitType() {
        return this.hitType;
    }

    public String getHitVelocity() {
        return this.hitVelocity;
    }

    public String getHitWing() {
        return this.hitWing;
    }

    public Integer getMs() {
        return this.ms;
    }

    public String getNetType() {
        return this.netType;
    }

    public Integer getRotation() {
        return this.rotation;
    }

    public String getShotType() {
        return this.shotType;
    }

    public String getSpinType() {
        return this.spinType;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public void setBallPoint(String ballPoint) {
        this.ballPoint = ballPoint;
    }

    public void setCourtSide(String courtSide) {
        this.courtSide = courtSide;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setHitPlayerBoundingBox(String hitPlayerBoundingBox) {
        this.hitPlayerBoundingBox = hitPlayerBoundingBox;
    }

    public void setHitRacketBoundingBox(String hitRacketBoundingBox) {
        this.hitRacketBoundingBox = hitRacketBoundingBox;
    }

    public void setHitType(String hitType) {
        this.hitType = hitType;
    }

    public void setHitVelocity(String hitVelocity) {
        this.hitVelocity = hitVelocity;
    }

    public void setHitWing(String hitWing) {
        this.hitWing = hitWing;
    }

    public void setMs(Integer ms) {
        this.ms = ms;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public void setShotType(String shotType) {
        this.shotType = shotType;
    }

    public void setSpinType(String spinType) {
        this.spinType = spinType;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public String toString() {
        // Only videoId, eventType, courtSide and ms appear, so two events that differ only in hit
        // or shot fields print the same. Unset fields print as null, and the string ones show
        // inside quotes.
        return "GameEventInfoResp{videoId='" + this.videoId + "', eventType='" + this.eventType + "', courtSide='" + this.courtSide + "', ms=" + this.ms + "}";
    }
}
