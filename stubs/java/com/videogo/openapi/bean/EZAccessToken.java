// Stand-in for the camera platform's SDK: the open API's access token.
package com.videogo.openapi.bean;

public class EZAccessToken {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
