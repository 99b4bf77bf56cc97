// Stand-in for the camera platform's player kit (not served by any registry): keeps the app key
// and access token that the player and the open API classes need.
package com.ezvizuikit.open;

import android.app.Application;

import com.videogo.openapi.EzvizAPI;

public class EZUIKit {
    private static String appKey;

    /** The stand-in writes no debug output either way. */
    public static void setDebug(boolean on) {
    }

    /**
     * The application is ignored here; the real kit starts its SDK with it.
     */
    public static void initWithAppKey(Application application, String key) {
        appKey = key;
    }

    public static void setAccessToken(String token) {
        EzvizAPI.getInstance().setAccessToken(token);
    }

    static boolean isReady() {
        return appKey != null && EzvizAPI.getInstance().getEZAccessToken().getAccessToken() != null;
    }
}
