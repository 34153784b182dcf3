/*
 * Request body for editing a user profile: address, age, birthday, gender, hand type, avatar,
 * height, weight, introduction, nickname and NTRP level. Every field is a boxed or reference type,
 * so each stays null until its setter is called, and the class neither requires nor checks any of
 * them.
 */
package com.lanreto.ralvovel.api.req;

import java.math.BigDecimal;

public class UpdateUserProfileReq {

    /**
     * 地址
     */
    private String address;

    /**
     * 年龄
     */
    private Integer age;

    /**
     * 生日
     */
    private String birthday;

    /**
     * 性别
     */
    private Boolean gender;

    /**
     * Free-form string; this class fixes no accepted values.
     */
    private String handType;

    /**
     * 头像
     */
    private String headImg;

    /**
     * 身高
     */
    private BigDecimal height;

    /**
     * 简介
     */
    private String introduction;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * NTRP
     */
    private String ntrp;

    /**
     * 体重
     */
    private BigDecimal weight;

    public String getAddress() {
        return address;
    }

    public Integer getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public Boolean getGender() {
        return gender;
    }

    public String getHandType() {
        return handType;
    }

    public String getHeadImg() {
        return headImg;
    }

    public BigDecimal getHeight() {
        return height;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNtrp() {
        return ntrp;
    }

    public BigDecimal getWeight() {
        return weight;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    /**
     * Birthday is a string kept beside age, with no check that the two agree.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * A Boolean has three states, true, false or null when unset; which value stands for which
     * gender is not fixed here.
     */
    public void setGender(Boolean gender) {
        this.gender = gender;
    }

    public void setHandType(String handType) {
        this.handType = handType;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    /**
     * BigDecimal keeps decimal input such as 175.5 exact, where a double can hold some decimal
     * values only approximately.
     */
    public void setHeight(BigDecimal height) {
        this.height = height;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNtrp(String ntrp) {
        this.ntrp = ntrp;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}
