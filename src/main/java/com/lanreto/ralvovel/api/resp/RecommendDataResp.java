/*
 * Holds a user's referral summary: when a recommend code was bound, the code itself, who
 * recommended the user, and counts of referrals and rewards. Fields are filled one by one through
 * setters and read back unchanged.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.Date;

public class RecommendDataResp {

    /**
     * 绑定推荐码时间
     */
    private Date bindRecommendTime;

    /**
     * 推荐码
     */
    private String recommendCode;

    /**
     * 推荐人数
     */
    private int recommendCount;

    /**
     * 推荐人
     */
    private String recommendUser;

    /**
     * 奖励次数
     */
    private int rewardCount;

    /**
     * Returns the stored Date instance itself rather than a copy, so a caller that changes it also
     * changes this response.
     */
    public Date getBindRecommendTime() {
        return bindRecommendTime;
    }

    public String getRecommendCode() {
        return recommendCode;
    }

    /**
     * The field is a primitive int, so a count that was never set reads as 0 and cannot be told
     * apart from a real zero; rewardCount behaves the same way.
     */
    public int getRecommendCount() {
        return recommendCount;
    }

    public String getRecommendUser() {
        return recommendUser;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public void setBindRecommendTime(Date bindRecommendTime) {
        this.bindRecommendTime = bindRecommendTime;
    }

    public void setRecommendCode(String recommendCode) {
        this.recommendCode = recommendCode;
    }

    public void setRecommendCount(int recommendCount) {
        this.recommendCount = recommendCount;
    }

    public void setRecommendUser(String recommendUser) {
        this.recommendUser = recommendUser;
    }

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }
}
