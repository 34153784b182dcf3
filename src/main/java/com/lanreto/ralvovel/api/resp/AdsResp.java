/*
 * Holds one ad entry's duration, resource URL, skip-second value and type as a plain bean with a
 * no-arg constructor, getters and setters.
 */
package com.lanreto.ralvovel.api.resp;

public class AdsResp {
  /**
   * The int fields read 0 until set, so 0 for duration or skipSecond cannot be told apart from a
   * missing value.
   */
  int duration;
  String resourceUrl;
  int skipSecond;
  String type;

  public AdsResp() {
  }

  public int getDuration() {
    return duration;
  }

  public String getResourceUrl() {
    return resourceUrl;
  }

  public int getSkipSecond() {
    return skipSecond;
  }

  public String getType() {
    return type;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void setResourceUrl(String resourceUrl) {
    this.resourceUrl = resourceUrl;
  }

  public void setSkipSecond(int skipSecond) {
    this.skipSecond = skipSecond;
  }

  public void setType(String type) {
    this.type = type;
  }
}
