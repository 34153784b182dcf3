/*
 * Groups the hits of one rally with its start and end in milliseconds, its order, the owning user
 * and video, and favorite and highlight-reel flags. Every field carries @Expose, so a Gson
 * instance that requires the annotation includes them all. Each hit is a GameHitInfoResp.
 */
package com.lanreto.ralvovel.api.resp;

import com.google.gson.annotations.Expose;

import java.util.List;

public class GameRallyResp {
    @Expose
    private Integer endMs;
    /**
     * favorite and inHighlightReel are Boolean wrappers, so an unset flag is null rather than
     * false.
     */
    @Expose
    private Boolean favorite;
    /**
     * hits is null until set, not an empty list. The getter returns the stored list itself, so
     * callers must null-check it before iterating.
     */
    @Expose
    private List<GameHitInfoResp> hits;
    @Expose
    private Long id;
    @Expose
    private Boolean inHighlightReel;
    @Expose
    private Integer rallyOrder;
    @Expose
    private Integer startMs;
    @Expose
    private String userId;
    @Expose
    private String videoId;

    public GameRallyResp() {
    }

    /**
     * Sets only the time range, with no check that endMs is at or after startMs. Every other
     * field, including hits, stays null.
     */
    public GameRallyResp(Integer startMs, Integer endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public Integer getEndMs() {
        return this.endMs;
    }

    public Boolean getFavorite() {
        return this.favorite;
    }

    public List<GameHitInfoResp> getHits() {
        return this.hits;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getInHighlightReel() {
        return this.inHighlightReel;
    }

    public Integer getRallyOrder() {
        return this.rallyOrder;
    }

    public Integer getStartMs() {
        return this.startMs;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public void setEndMs(Integer endMs) {
        this.endMs = endMs;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setHits(List<GameHitInfoResp> hits) {
        this.hits = hits;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInHighlightReel(Boolean inHighlightReel) {
        this.inHighlightReel = inHighlightReel;
    }

    public void setRallyOrder(Integer rallyOrder) {
        this.rallyOrder = rallyOrder;
    }

    public void setStartMs(Integer startMs) {
        this.startMs = startMs;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
