/*
 * Records one referral link: the recommending user, the recommended user with their nickname, the
 * creation date and a tags value. It is a mutable holder with no checks, so any field may be null.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.Date;

public class UserRecommendDetailResp {

    /**
     * 被推荐用户ID
     */
    private String beRecommendedUserId;

    /**
     * 被推荐用户昵称
     */
    private String beRecommendedUserNickname;

    /**
     * 创建日期
     */
    private Date createDate;

    /**
     * 推荐用户ID
     */
    private String recommendUserId;

    /**
     * 标签
     */
    private String tags;

    public String getBeRecommendedUserId() {
        return beRecommendedUserId;
    }

    public String getBeRecommendedUserNickname() {
        return beRecommendedUserNickname;
    }

    /**
     * Returns the stored Date instance itself rather than a copy.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public String getRecommendUserId() {
        return recommendUserId;
    }

    /**
     * Tags are kept here as one String, not as a list as in ShareResp, so callers receive the raw
     * text.
     */
    public String getTags() {
        return tags;
    }

    public void setBeRecommendedUserId(String beRecommendedUserId) {
        this.beRecommendedUserId = beRecommendedUserId;
    }

    public void setBeRecommendedUserNickname(String beRecommendedUserNickname) {
        this.beRecommendedUserNickname = beRecommendedUserNickname;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setRecommendUserId(String recommendUserId) {
        this.recommendUserId = recommendUserId;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
