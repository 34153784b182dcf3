/*
 * Holds one comment as returned to a client: its id, text, creation date, the author's user id,
 * nickname and avatar URL, and a parent comment id. Every field is a private string set and read
 * through plain accessors.
 */
package com.lanreto.ralvovel.api.resp;

public class CommentResp {
  private String avatarUrl;
  private String commentId;
  private String content;
  /**
   * createDate is kept as a string, so its format is whatever the producer wrote. Nothing here
   * parses or orders it.
   */
  private String createDate;
  private String nickName;
  /**
   * parentCommentId refers to another comment's commentId; this class neither checks that link nor
   * builds a tree from it.
   */
  private String parentCommentId;
  private String userId;

  public CommentResp() {
  }

  public String getAvatarUrl() {
    return this.avatarUrl;
  }

  public String getCommentId() {
    return this.commentId;
  }

  public String getContent() {
    return this.content;
  }

  public String getCreateDate() {
    return this.createDate;
  }

  public String getNickName() {
    return this.nickName;
  }

  public String getParentCommentId() {
    return this.parentCommentId;
  }

  public String getUserId() {
    return this.userId;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public void setCommentId(String commentId) {
    this.commentId = commentId;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setCreateDate(String createDate) {
    this.createDate = createDate;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public void setParentCommentId(String parentCommentId) {
    this.parentCommentId = parentCommentId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }
}
