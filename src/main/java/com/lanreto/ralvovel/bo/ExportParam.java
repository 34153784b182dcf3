/*
 * Mutable bag of settings for one video export, filled through setters and read back through
 * getters, with no checks or defaults beyond the Java field defaults. The fields are
 * package-private, so classes in this package can also read and write them directly. toString
 * prints every field except showMonthLabel and rallies.
 */
package com.lanreto.ralvovel.bo;

import android.net.Uri;

import transition.TransitionType;

import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;

import java.util.List;

public class ExportParam {
    String videoId;
    Uri videoUri;
    int width;
    int height;
    TransitionType transition;
    boolean showRoundLabel;
    boolean showMonthLabel;
    boolean showWatermark;
    /**
     * Stored exactly as passed in; nothing here limits its range or rejects zero or negative
     * values.
     */
    float speed;
    /**
     * Nothing here ties this to totalRallies, so an index at or past the total is accepted as
     * given.
     */
    int rallyIndex;
    int totalRallies;
    /**
     * Boxed so it can be null, which a plain int could not express; callers must null-check before
     * unboxing or they get a NullPointerException.
     */
    Integer targetFps; // 目标导出帧率
    /**
     * The setters store the caller's list reference, so later changes the caller makes to that
     * list show up here too.
     */
    List<GameRallyResp> rallies;
    List<GameEventInfoResp> gameEvents;

    public List<GameEventInfoResp> getGameEvents() {
        return gameEvents;
    }

    public int getHeight() {
        return height;
    }

    public List<GameRallyResp> getRallies() {
        return rallies;
    }

    public int getRallyIndex() {
        return rallyIndex;
    }

    public float getSpeed() {
        return speed;
    }

    public Integer getTargetFps() {
        return targetFps;
    }

    public int getTotalRallies() {
        return totalRallies;
    }

    public TransitionType getTransition() {
        return transition;
    }

    public String getVideoId() {
        return videoId;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public int getWidth() {
        return width;
    }

    public boolean isShowMonthLabel() {
        return showMonthLabel;
    }

    public boolean isShowRoundLabel() {
        return showRoundLabel;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public void setGameEvents(List<GameEventInfoResp> gameEvents) {
        this.gameEvents = gameEvents;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRallies(List<GameRallyResp> rallies) {
        this.rallies = rallies;
    }

    public void setRallyIndex(int rallyIndex) {
        this.rallyIndex = rallyIndex;
    }

    public void setShowMonthLabel(boolean showMonthLabel) {
        this.showMonthLabel = showMonthLabel;
    }

    public void setShowRoundLabel(boolean showRoundLabel) {
        this.showRoundLabel = showRoundLabel;
    }

    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTargetFps(Integer targetFps) {
        this.targetFps = targetFps;
    }

    public void setTotalRallies(int totalRallies) {
        this.totalRallies = totalRallies;
    }

    public void setTransition(TransitionType transition) {
        this.transition = transition;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * gameEvents is printed through its list's own toString, so output length grows with the
     * number of events.
     */
    @Override
    public String toString() {
        return "ExportParam{" +
                "videoId=" + videoId +
                ", videoUri=" + videoUri +
                ", width=" + width +
                ", height=" + height +
                ", transition=" + transition +
                ", showRoundLabel=" + showRoundLabel +
                ", showWatermark=" + showWatermark +
                ", speed=" + speed +
                ", rallyIndex=" + rallyIndex +
                ", totalRallies=" + totalRallies +
                ", targetFps=" + targetFps +
                ", gameEvents=" + gameEvents +
                '}';
    }
}
