/*
 * Reports the state of one video's analysis job: its key, the video id and size, frame rate and
 * total duration, the last analysed frame number, progress, remaining time in two forms, status,
 * failure reason, a deletion flag and timestamps. Values are only stored and returned, and none is
 * computed from another here. The code that fills the object must keep fields such as progress and
 * frame number in step.
 */
package com.lanreto.ralvovel.api.resp;

import java.math.BigDecimal;
import java.util.Date;

public class VideoAnalysisResp {

    /**
     * 视频分析主键ID
     */
    private Long id;

    /**
     * 当前已分析帧号
     */
    private Integer analysisFrameNo;

    /**
     * 分析进度
     */
    private BigDecimal analysisProgress;

    /**
     * 创建时间
     */
    private Date createDate;

    /**
     * 逻辑删除标志
     */
    private Boolean isDeleted;

    /**
     * 视频帧率
     */
    private BigDecimal fps;

    /**
     * 剩余分析时间
     */
    private BigDecimal leftAnalysisTime;

    /**
     * 分析剩余时间，文字展示(分钟)
     */
    private String leftAnalysisTimeMinutes;

    /**
     * 修改时间
     */
    private Date modifyDate;

    /**
     * 失败原因
     */
    private String reason;

    /**
     * 分析状态
     */
    private String status;

    /**
     * 视频总时长
     */
    private BigDecimal videoDuration;

    /**
     * 视频ID
     */
    private String videoId;

    /**
     * 视频大小
     */
    private Long videoSize;

    public Integer getAnalysisFrameNo() {
        return analysisFrameNo;
    }

    /**
     * Nothing here bounds this value or derives it from analysisFrameNo and fps, so its scale
     * depends on the producer.
     */
    public BigDecimal getAnalysisProgress() {
        return analysisProgress;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * The field is named isDeleted, but its accessors are getDeleted and setDeleted, so JavaBeans
     * introspection sees a property called deleted. As a Boolean it can also be null, not only
     * true or false.
     */
    public Boolean getDeleted() {
        return isDeleted;
    }

    public BigDecimal getFps() {
        return fps;
    }

    public Long getId() {
        return id;
    }

    /**
     * Holds the remaining time as a number, while leftAnalysisTimeMinutes holds display text for
     * it. Setting one does not update the other.
     */
    public BigDecimal getLeftAnalysisTime() {
        return leftAnalysisTime;
    }

    public String getLeftAnalysisTimeMinutes() {
        return leftAnalysisTimeMinutes;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stored here as a BigDecimal, whereas VideoResp keeps its videoDuration as a String.
     */
    public BigDecimal getVideoDuration() {
        return videoDuration;
    }

    public String getVideoId() {
        return videoId;
    }

    public Long getVideoSize() {
        return videoSize;
    }

    public void setAnalysisFrameNo(Integer analysisFrameNo) {
        this.analysisFrameNo = analysisFrameNo;
    }

    public void setAnalysisProgress(BigDecimal analysisProgress) {
        this.analysisProgress = analysisProgress;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public void setFps(BigDecimal fps) {
        this.fps = fps;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLeftAnalysisTime(BigDecimal leftAnalysisTime) {
        this.leftAnalysisTime = leftAnalysisTime;
    }

    public void setLeftAnalysisTimeMinutes(String leftAnalysisTimeMinutes) {
        this.leftAnalysisTimeMinutes = leftAnalysisTimeMinutes;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideoDuration(BigDecimal videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoSize(Long videoSize) {
        this.videoSize = videoSize;
    }
}
