/*
 * Describes one rally clip taken from a video: its owner, source video, order, start, end and
 * key-hit offsets in milliseconds, capture time, cover, file details, path, and frame size and
 * rate. It implements Serializable, and every field type it declares (Date, String, Integer, Long,
 * BigDecimal) is serializable too, so whole instances can go through Java serialization.
 */
package com.lanreto.ralvovel.api.resp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SummaryRallyResp implements Serializable{
  private Date captureTime;
  private String cover;
  /**
   * End offset in milliseconds, held as an Integer. No check ties it to startMs or keyHitMs, so an
   * order such as start before end depends on whoever fills the object.
   */
  private Integer endMs;
  private String fileName;
  private Long fileSize;
  private Integer keyHitMs;
  /**
   * Like every numeric field here, this is a boxed Integer. An unset value is null, and a caller
   * that unboxes it to int gets a NullPointerException.
   */
  private Integer rallyOrder;
  /**
   * Kept alongside videoId as a separate string; nothing here relates the two.
   */
  private String sourceVideoId;
  private Integer startMs;
  private String userId;
  private BigDecimal videoFps;
  private Integer videoHeight;
  private String videoId;
  private String videoPath;
  private Integer videoWidth;

  public Date getCaptureTime() {
    return this.captureTime;
  }

  public String getCover() {
    return this.cover;
  }

  public Integer getEndMs() {
    return this.endMs;
  }

  public String getFileName() {
    return this.fileName;
  }

  public Long getFileSize() {
    return this.fileSize;
  }

  public Integer getKeyHitMs() {
    return this.keyHitMs;
  }

  public Integer getRallyOrder() {
    return this.rallyOrder;
  }

  public String getSourceVideoId() {
    return this.sourceVideoId;
  }

  public Integer getStartMs() {
    return this.startMs;
  }

  public String getUserId() {
    return this.userId;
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

  public String getVideoPath() {
    return this.videoPath;
  }

  public Integer getVideoWidth() {
    return this.videoWidth;
  }

  public void setCaptureTime(Date captureTime) {
    this.captureTime = captureTime;
  }

  public void setCover(String cover) {
    this.cover = cover;
  }

  public void setEndMs(Integer endMs) {
    this.endMs = endMs;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setFileSize(Long fileSize) {
    this.fileSize = fileSize;
  }

  public void setKeyHitMs(Integer keyHitMs) {
    this.keyHitMs = keyHitMs;
  }

  public void setRallyOrder(Integer rallyOrder) {
    this.rallyOrder = rallyOrder;
  }

  public void setSourceVideoId(String sourceVideoId) {
    this.sourceVideoId = sourceVideoId;
  }

  public void setStartMs(Integer startMs) {
    this.startMs = startMs;
  }

  public void setUserId(String userId) {
    this.userId = userId;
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

  public void setVideoPath(String videoPath) {
    this.videoPath = videoPath;
  }

  public void setVideoWidth(Integer videoWidth) {
    this.videoWidth = videoWidth;
  }

}
