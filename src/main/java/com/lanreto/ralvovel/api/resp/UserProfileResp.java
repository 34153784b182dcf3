/*
 * Read-only profile record of the signed-in user, returned from the profile check. ComposeTask
 * returns at once for a null profile, and only a non-null one leads to Home. No field here has a
 * setter, so a field absent from the answer stays null.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.Date;

public class UserProfileResp {
    private String userId;
    private String nickname;
    private String headImg;
    /** null when unset, true for male, false for female. */
    private Boolean gender;
    /** "LEFT" or "RIGHT". */
    private String handType;
    /**
     * Kept as a string, not a number, so any rating format passes through unchanged.
     */
    private String ntrp;
    /** yyyy-MM-dd. */
    private String birthday;
    private String phone;
    /**
     * Carried inside the profile answer next to the user fields.
     */
    private String token;
    private String userType;
    private Date createDate;

    /**
     * No-argument constructor; the class has getters only, and nothing in it sets a field.
     */
    public UserProfileResp() {
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadImg() {
        return headImg;
    }

    public Boolean getGender() {
        return gender;
    }

    public String getHandType() {
        return handType;
    }

    public String getNtrp() {
        return ntrp;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public String getUserType() {
        return userType;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
