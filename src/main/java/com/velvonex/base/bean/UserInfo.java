package com.velvonex.base.bean;

/**
 * The user of the game server, as the game hands it back after its own login.
 */
public class UserInfo {
    private String accessToken;
    private String userId;
    private String uniqueId;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
