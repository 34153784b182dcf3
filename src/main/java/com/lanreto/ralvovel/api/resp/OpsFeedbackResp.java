/*
 * Carries one feedback entry with user contact details, a video reference and a long createTime,
 * as public fields without accessors.
 */
package com.lanreto.ralvovel.api.resp;

public class OpsFeedbackResp {
  public String content;
  public long createTime;
  public String email;
  public String feedbackId;
  public String nickname;
  public String phone;
  public String userId;
  public String videoId;
  public String videoName;

  public OpsFeedbackResp() {
  }
}
