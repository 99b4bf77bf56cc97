/*
 * Drives the HoldAndroidCommon Cordova plugin through Bridge on a fresh MainActivity.
 * sendAppLoginInfo must store values that HoldAppConstants reads back, and a payload missing keys
 * must fail and store nothing. An unknown action is rejected, and the plugin copies logcat to a
 * file only while the activity lives. Each test builds its own activity, and the @After method
 * destroys it unless the test already did.
 */
package com.teltavik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shipper.gc777.cn.Bridge;
import shipper.gc777.cn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HoldAndroidCommonTest {
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = app.get();

    @After
    public void close() {
        if (!activity.isDestroyed()) {
            app.destroy();
        }
    }

    @Test
    public void sendAppLoginInfoStoresWhatHoldAppConstantsReadsBack() {
        // The argument array holds one string whose content is an escaped JSON object. b.last()
        // returns the status followed by the message.
        Bridge b = Bridge.exec(activity, "HoldAndroidCommon", "sendAppLoginInfo",
                "[\"{\\\"serviceUrl\\\":\\\"http://s\\\",\\\"projectId\\\":\\\"p1\\\",\\\"projectName\\\":\\\"工程\\\",\\\"userId\\\":\\\"u1\\\",\\\"token\\\":\\\"t1\\\"}\"]");
        assertEquals("OK {\"result\":\"0\",\"msg\":\"设置Android端共通信息成功\"}", b.last());
        Context context = activity.getApplicationContext();
        HoldAppConstants constants = new HoldAppConstants();
        assertEquals("http://s", constants.getWebServiceUrl(context));
        assertEquals("p1", constants.getCurrentProject(context).getProjectId());
        assertEquals("工程", constants.getCurrentProject(context).getProjectName());
        assertEquals("u1", constants.getHoldUser(context).getId());
        assertEquals("t1", constants.getHoldUser(context).getToken());
    }

    @Test
    public void aMissingKeyIsAnErrorAndStoresNothing() {
        Bridge b = Bridge.exec(activity, "HoldAndroidCommon", "sendAppLoginInfo",
                "[\"{\\\"serviceUrl\\\":\\\"http://s\\\",\\\"projectId\\\":\\\"p1\\\"}\"]");
        assertTrue(b.last(), b.last().startsWith("ERROR 启动setCurrentProject失败:"));
        // "noserviceUrl" is what the getter returns when nothing was stored, so the failed call
        // left storage untouched.
        assertEquals("noserviceUrl", new HoldAppConstants().getWebServiceUrl(activity));
        assertEquals("INVALID_ACTION Invalid action", Bridge.exec(activity, "HoldAndroidCommon", "nothing", "[]").last());
    }

    @Test
    public void aPluginCopiesTheLogWhileItLives() throws Exception {
        // Getting the plugin creates it, which starts the logcat copy into the folder checked
        // below.
        CordovaPlugin plugin = Bridge.plugin(activity, "HoldAndroidCommon");
        File dir = new File(Environment.getExternalStorageDirectory(), "holdandroidcommon");
        File[] logs = waitForLog(dir);
        assertEquals(1, logs.length);
        // The file begins with the output of the logcat command run here, which echoes the -v time
        // --pid= arguments LogcatHelper passes.
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).startsWith("logcat stand-in: -v time --pid="));
        app.destroy();
        // Once the activity is destroyed the copy must stop, so the length read now must not grow
        // over the next 300 ms.
        long size = logs[0].length();
        Thread.sleep(300);
        assertEquals(size, logs[0].length());
    }

    private static File[] waitForLog(File dir) throws InterruptedException {
        // Polls up to 100 times at 50 ms for a non-empty file. The empty array returned on timeout
        // makes the length assertion fail.
        for (int i = 0; i < 100; i++) {
            File[] logs = dir.listFiles();
            if (logs != null && logs.length > 0 && logs[0].length() > 0) {
                return logs;
            }
            Thread.sleep(50);
        }
        return new File[0];
    }
}
