/*
 * Holds one account as returned by the SDK server, as fourteen String fields with accessors and no
 * logic. It shares openId, userName, nickname, sessionId, age, pi and avatar by name with
 * OpenUserBean. mobile, accessToken, refreshToken, realName, cardId, myKeFuId and xhFather exist
 * only here, and OpenUserBean's token field has no field of that name here.
 */
package com.mitatec.sdk.bean;

import java.io.Serializable;

/**
 * The account that the SDK server returns for a login, token login, register, trial, bind or account switch.
 */
public class UserBean implements Serializable {

    private String openId;
    private String userName;
    private String nickname;
    private String mobile;
    private String sessionId;
    /**
     * The access and refresh tokens are separate fields. After a login, the tests expect the two
     * values to be saved under the shared preferences stAccessToken and stRefreshToken.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * realName and cardId are free text here; the bean applies no format to them.
     */
    private String realName;
    private String cardId;
    /**
     * The age is a String, as in OpenUserBean, so it passes across without conversion.
     */
    private String age;
    /**
     * myKeFuId, xhFather and pi are held as received, with no checks.
     */
    private String myKeFuId;
    private String xhFather;
    private String pi;
    private String avatar;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getMyKeFuId() {
        return myKeFuId;
    }

    public void setMyKeFuId(String myKeFuId) {
        this.myKeFuId = myKeFuId;
    }

    public String getXhFather() {
        return xhFather;
    }

    public void setXhFather(String xhFather) {
        this.xhFather = xhFather;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
