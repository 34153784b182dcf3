/*
 * Describes one playable stream of a video: its play URL, format, stream type, definition,
 * specification, dimensions, bit depth, bitrate, frame rate, duration, size, HDR and narrow-band
 * types, status, and creation and modification times. Bitrate, fps and duration are strings, while
 * width, height, bitDepth and size are nullable wrappers. Nothing here parses or validates any
 * value.
 */
package com.lanreto.ralvovel.api.resp;

public class PlayInfo {
  private Integer bitDepth;
  /**
   * bitrate, duration and fps keep the text form they arrived in. Callers must parse them and
   * handle null or unparseable text themselves.
   */
  private String bitrate;
  /**
   * creationTime and modificationTime are strings, not dates, so ordering or comparing them
   * depends on the producer's format.
   */
  private String creationTime;
  private String definition;
  private String duration;
  private String format;
  private String fps;
  private String hdrType;
  /**
   * height and width are Integer and size is Long. Unboxing any of them while unset throws
   * NullPointerException.
   */
  private Integer height;
  private String modificationTime;
  private String narrowBandType;
  /**
   * The accessor names follow the field's upper-case URL: getPlayURL and setPlayURL.
   */
  private String playURL;
  private Long size;
  private String specification;
  private String status;
  private String streamType;
  private Integer width;

  public Integer getBitDepth() {
    return this.bitDepth;
  }

  public String getBitrate() {
    return this.bitrate;
  }

  public String getCreationTime() {
    return this.creationTime;
  }

  public String getDefinition() {
    return this.definition;
  }

  public String getDuration() {
    return this.duration;
  }

  public String getFormat() {
    return this.format;
  }

  public String getFps() {
    return this.fps;
  }

  public String getHdrType() {
    return this.hdrType;
  }

  public Integer getHeight() {
    return this.height;
  }

  public String getModificationTime() {
    return this.modificationTime;
  }

  public String getNarrowBandType() {
    return this.narrowBandType;
  }

  public String getPlayURL() {
    return this.playURL;
  }

  public Long getSize() {
    return this.size;
  }

  public String getSpecification() {
    return this.specification;
  }

  public String getStatus() {
    return this.status;
  }

  public String getStreamType() {
    return this.streamType;
  }

  public Integer getWidth() {
    return this.width;
  }

  public void setBitDepth(Integer bitDepth) {
    this.bitDepth = bitDepth;
  }

  public void setBitrate(String bitrate) {
    this.bitrate = bitrate;
  }

  public void setCreationTime(String creationTime) {
    this.creationTime = creationTime;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setFps(String fps) {
    this.fps = fps;
  }

  public void setHdrType(String hdrType) {
    this.hdrType = hdrType;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  public void setModificationTime(String modificationTime) {
    this.modificationTime = modificationTime;
  }

  public void setNarrowBandType(String narrowBandType) {
    this.narrowBandType = narrowBandType;
  }

  public void setPlayURL(String playURL) {
    this.playURL = playURL;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public void setSpecification(String specification) {
    this.specification = specification;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setStreamType(String streamType) {
    this.streamType = streamType;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  /**
   * The no-arg constructor leaves every field null until it is set.
   */
  public PlayInfo() {
  }
}
