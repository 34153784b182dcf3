/*
 * Describes one share record for a user on a platform: its key, a short user identifier, a title,
 * a subtitle and a list of tags. It is a mutable holder whose setters store each value as given.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.List;

public class ShareResp {
    /**
     * C端用户短标识。
     */
    private String mentionId;
    /**
     * 平台标识。
     */
    private String platform;
    /**
     * 分享记录主键。
     */
    private String shareId;
    /**
     * 副标题。
     */
    private String subTitle;
    /**
     * 标签List列表。
     */
    private List<String>  tags;
    /**
     * 主标题。
     */
    private String title;

    public String getMentionId() {
        return mentionId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getShareId() {
        return shareId;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Returns the same List instance that setTags received, so edits made through either reference
     * are seen by both. The value is null if it was never set.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public void setMentionId(String mentionId) {
        this.mentionId = mentionId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
