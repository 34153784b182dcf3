/*
 * Describes one hit within a video: the hitting player, court side, frame number, start and end
 * times, hit, shot, spin and net types, velocity, wing, rotation, location strings, an image
 * location and a numeric id. Every field carries Gson's @Expose. If the Gson instance excludes
 * fields without that annotation, all of these still take part in both serialization and parsing.
 * GameRallyResp holds a list of these objects as its hits.
 */
package com.lanreto.ralvovel.api.resp;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class GameHitInfoResp {
    /**
     * startTime and endTime are java.util.Date objects, which Gson writes using its configured
     * date format. Their getters return the stored mutable Date itself, so changing the returned
     * object changes this hit.
     */
    @Expose
    private Date endTime;
    @Expose
    private String hitCourtSide;
    @Expose
    private Integer hitFrame;
    @Expose
    private String hitImageLocation;
    @Expose
    private String hitLocation;
    @Expose
    private String hitPlayerBoundingBox;
    @Expose
    private String hitType;
    @Expose
    private String hitVelocity;
    @Expose
    private String hitWing;
    @Expose
    private Long id;
    @Expose
    private String netLocation;
    @Expose
    private String netType;
    @Expose
    private String playerId;
    @Expose
    private Integer rotation;
    @Expose
    private String shotType;
    @Expose
    private String spinType;
    @Expose
    private Date startTime;
    @Expose
    private String videoId;

    public Date getEndTime() {
        return this.endTime;
    }

    public String getHitCourtSide() {
        return this.hitCourtSide;
    }

    public Integer getHitFrame() {
        return this.hitFrame;
    }

    public String getHitImageLocation() {
        return this.hitImageLocation;
    }

    public String getHitLocation() {
        return this.hitLocation;
    }

    public String getHitPlayerBoundingBox() {
        return this.hitPlayerBoundingBox;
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

    public Long getId() {
        return this.id;
    }

    public String getNetLocation() {
        return this.netLocation;
    }

    public String getNetType() {
        return this.netType;
    }

    public String getPlayerId() {
        return this.playerId;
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

    public Date getStartTime() {
        return this.startTime;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setHitCourtSide(String hitCourtSide) {
        this.hitCourtSide = hitCourtSide;
    }

    public void setHitFrame(Integer hitFrame) {
        this.hitFrame = hitFrame;
    }

    public void setHitImageLocation(String hitImageLocation) {
        this.hitImageLocation = hitImageLocation;
    }

    public void setHitLocation(String hitLocation) {
        this.hitLocation = hitLocation;
    }

    public void setHitPlayerBoundingBox(String hitPlayerBoundingBox) {
        this.hitPlayerBoundingBox = hitPlayerBoundingBox;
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setNetLocation(String netLocation) {
        this.netLocation = netLocation;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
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

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Gson can use this no-arg constructor when parsing. It leaves every field null until JSON or
     * a setter fills it.
     */
    public GameHitInfoResp() {
    }
}
