/*
 * Plain holder for one login result: user id, access token, its expiry and refresh token, all
 * stored as strings exactly as set, with no parsing, validation or refresh logic.
 */
package com.zenvavia.aiwriter.model.jbean;

public class AuthenticateInfo {
    private String uId;
    private String accessToken;
    /**
     * Kept as a string, so nothing here compares it with the clock; whoever reads it must know and
     * parse its format.
     */
    private String expireTime;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getuId() {
        return uId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    @Override
    public String toString() {
        return "AuthenticateInfo{" +
                "uId='" + uId + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", expireTime='" + expireTime + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                '}';
    }
}
