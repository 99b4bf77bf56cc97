// Stand-in for the camera platform's SDK (not served by any registry): holds the open API's
// access token that EZUIKit.setAccessToken set.
package com.videogo.openapi;

import com.videogo.openapi.bean.EZAccessToken;

public class EzvizAPI {
    private static final EzvizAPI INSTANCE = new EzvizAPI();
    private final EZAccessToken token = new EZAccessToken();

    public static EzvizAPI getInstance() {
        return INSTANCE;
    }

    public EZAccessToken getEZAccessToken() {
        return token;
    }

    public void setAccessToken(String accessToken) {
        token.setAccessToken(accessToken);
    }
}
