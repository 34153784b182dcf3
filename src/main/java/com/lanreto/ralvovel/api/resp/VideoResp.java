/*
 * Gathers what is returned for one video: identity, name, description, file path and size, frame
 * size, rate and bitrate, capture and creation times, status fields, social counters and the
 * viewer's like, collect and share flags, plus two lists of rally entries. Values pass unchanged
 * between setters and getters, and no field is derived from another here.
 */
package com.lanreto.ralvovel.api.resp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class VideoResp {

    /**
     * Kept as a String, unlike the numeric frame fields below, so its format is whatever the
     * producer writes.
     */
    private String bitrate;
    private Date captureTime;
    private Date createDate;
    private String detectFile;
    /**
     * Holds the list reference given to the setter, not a copy. Null and an empty list stay
     * distinct.
     */
    private List<GameRallyResp> gameRallies;
    /**
     * Unlike the other fields, this one has no access modifier, so code in the same package can
     * read or replace it without going through the accessors.
     */
    List<SummaryRallyResp> summaryRallies;
    /**
     * An Integer code that is not checked here, so null or any value passes through.
     */
    private Integer type;
    private String uploadType;
    /**
     * This counter and videoCommentCount, videoLikeCount, videoPlayCount and videoShareCount are
     * all Strings, so the class does no arithmetic or parsing on them.
     */
    private String videoCollectCount;
    private String videoCommentCount;
    private String videoCover;
    private String videoDesc;
    /**
     * A String here, while VideoAnalysisResp stores videoDuration as a BigDecimal. Converting
     * between the two falls to the code that fills each object.
     */
    private String videoDuration;
    /**
     * Same BigDecimal type as SummaryRallyResp.videoFps, so a rally's rate can be copied across
     * without conversion.
     */
    private BigDecimal videoFps;
    private Integer videoHeight;
    private String videoId;
    /**
     * The three viewer flags are boxed Boolean, so each can be null as well as true or false.
     * Unboxing a null throws a NullPointerException.
     */
    private Boolean videoIsCollect;
    private Boolean videoIsLike;
    private Boolean videoIsShare;
    private String videoLikeCount;
    private String videoName;
    private String videoPath;
    private String videoPlayCount;
    private String videoShareCount;
    /**
     * A Long, matching SummaryRallyResp.fileSize, so sizes beyond the int range fit.
     */
    private Long videoSize;
    private String videoSource;
    /**
     * videoStatus and videoUploadStatus are separate strings; setting one never changes the other.
     */
    private String videoStatus;
    private String videoTags;
    private String videoUploadStatus;
    /**
     * videoWidth and videoHeight are Integer and unchecked, so zero, negative or null sizes pass
     * through as given.
     */
    private Integer videoWidth;

    public String getBitrate() {
        return this.bitrate;
    }

    public Date getCaptureTime() {
        return this.captureTime;
    }

    public Date getCreateDate() {
        return this.createDate;
    }

    public String getDetectFile() {
        return this.detectFile;
    }

    public List<GameRallyResp> getGameRallies() {
        return this.gameRallies;
    }

    /**
     * Returns the stored list itself, so changes made through the returned reference are visible
     * in this object.
     */
    public List<SummaryRallyResp> getSummaryRallies() {
        return this.summaryRallies;
    }

    public Integer getType() {
        return this.type;
    }

    public String getUploadType() {
        return this.uploadType;
    }

    public String getVideoCollectCount() {
        return this.videoCollectCount;
    }

    public String getVideoCommentCount() {
        return this.videoCommentCount;
    }

    public String getVideoCover() {
        return this.videoCover;
    }

    public String getVideoDesc() {
        return this.videoDesc;
    }

    public String getVideoDuration() {
        return this.videoDuration;
    }

    public BigDecimal getVideoFps() {
        return this.videoFps;
    }

    public Integer getVideoHeight() {
        return this.videoHeight;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public Boolean getVideoIsCollect() {
        return this.videoIsCollect;
    }

    public Boolean getVideoIsLike() {
        return this.videoIsLike;
    }

    public Boolean getVideoIsShare() {
        return this.videoIsShare;
    }

    public String getVideoLikeCount() {
        return this.videoLikeCount;
    }

    public String getVideoName() {
        return this.videoName;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public String getVideoPlayCount() {
        return this.videoPlayCount;
    }

    public String getVideoShareCount() {
        return this.videoShareCount;
    }

    public Long getVideoSize() {
        return this.videoSize;
    }

    public String getVideoSource() {
        return this.videoSource;
    }

    public String getVideoStatus() {
        return this.videoStatus;
    }

    public String getVideoTags() {
        return this.videoTags;
    }

    public String getVideoUploadStatus() {
        return this.videoUploadStatus;
    }

    public Integer getVideoWidth() {
        return this.videoWidth;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setCaptureTime(Date captureTime) {
        this.captureTime = captureTime;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setDetectFile(String detectFile) {
        this.detectFile = detectFile;
    }

    public void setGameRallies(List<GameRallyResp> gameRallies) {
        this.gameRallies = gameRallies;
    }

    public void setSummaryRallies(List<SummaryRallyResp> summaryRallies) {
        this.summaryRallies = summaryRallies;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public void setVideoCollectCount(String videoCollectCount) {
        this.videoCollectCount = videoCollectCount;
    }

    public void setVideoCommentCount(String videoCommentCount) {
        this.videoCommentCount = videoCommentCount;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoFps(BigDecimal videoFps) {
        this.videoFps = videoFps;
    }

    public void setVideoHeight(Integer videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoIsCollect(Boolean videoIsCollect) {
        this.videoIsCollect = videoIsCollect;
    }

    public void setVideoIsLike(Boolean videoIsLike) {
        this.videoIsLike = videoIsLike;
    }

    public void setVideoIsShare(Boolean videoIsShare) {
        this.videoIsShare = videoIsShare;
    }

    public void setVideoLikeCount(String videoLikeCount) {
        this.videoLikeCount = videoLikeCount;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoPlayCount(String videoPlayCount) {
        this.videoPlayCount = videoPlayCount;
    }

    public void setVideoShareCount(String videoShareCount) {
        this.videoShareCount = videoShareCount;
    }

    public void setVideoSize(Long videoSize) {
        this.videoSize = videoSize;
    }

    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoStatus(String videoStatus) {
        this.videoStatus = videoStatus;
    }

    public void setVideoTags(String videoTags) {
        this.videoTags = videoTags;
    }

    public void setVideoUploadStatus(String videoUploadStatus) {
        this.videoUploadStatus = videoUploadStatus;
    }

    public void setVideoWidth(Integer videoWidth) {
        this.videoWidth = videoWidth;
    }
}
