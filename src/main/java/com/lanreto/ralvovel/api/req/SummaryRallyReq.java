/*
 * One clip cut from a source video, bounded by startMs and endMs.
 */
package com.lanreto.ralvovel.api.req;

public class SummaryRallyReq {

    /**
     * 结束时间
     */
    private Integer endMs;

    /**
     * 原视频ID
     */
    private String sourceVideoId;

    /**
     * 起始时间
     */
    private Integer startMs;

    public Integer getEndMs() {
        return endMs;
    }

    public String getSourceVideoId() {
        return sourceVideoId;
    }

    public Integer getStartMs() {
        return startMs;
    }

    /**
     * Integer milliseconds cap a clip bound at 2,147,483,647 ms, about 24.8 days; nothing here
     * enforces that endMs is greater than startMs.
     */
    public void setEndMs(Integer endMs) {
        this.endMs = endMs;
    }

    public void setSourceVideoId(String sourceVideoId) {
        this.sourceVideoId = sourceVideoId;
    }

    public void setStartMs(Integer startMs) {
        this.startMs = startMs;
    }
}
