/*
 * Tests startPlateRecognition in PlateRecognitionPlugin from the Cordova side. They cover the
 * scanner intent and its extras, the answer built from what LPRActivity stores in the plateReg
 * preferences, refusal of a second scan within three seconds, cancelling by leaving the scanner,
 * and the timeout. The plugin answers by polling on the main looper, so poll advances that
 * looper's clock in 30 ms steps until Bridge holds a result.
 */
package com.teltavik.platerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.ixtator.lightlpr.sdk.cn.LPRActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import shipper.gc777.cn.Bridge;
import shipper.gc777.cn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PlateRecognitionPluginTest {
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = app.get();

    @After
    public void close() {
        app.destroy();
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Bridge start() {
        // Threshold "0.8" and cutPhoto "true", both as strings, which the plugin forwards
        // unchanged as intent extras.
        return Bridge.exec(activity, "PlateRecognitionPlugin", "startPlateRecognition", "[\"0.8\",\"true\"]");
    }

    /** Lets the plugin's polling run until it answers or the looper time is up. */
    private static JSONObject poll(Bridge b, Duration limit) throws Exception {
        // Each step sleeps 2 ms of real time, letting background work such as the photo save
        // progress, and moves the looper 30 ms of virtual time. With Duration.ZERO the body never
        // runs, so only an answer already given is seen.
        for (long waited = 0; b.last() == null && waited < limit.toMillis(); waited += 30) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // Drops the three-character status prefix, such as "OK ", leaving the JSON object.
        return b.last() == null ? null : new JSONObject(b.last().substring(3));
    }

    private SharedPreferences plateReg() {
        return activity.getSharedPreferences("plateReg", Context.MODE_PRIVATE);
    }

    @Test
    public void aScanStartsTheScannerAndTheRecognisedPlateComesBack() throws Exception {
        Bridge b = start();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LPRActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("shipper.gc777.cn", intent.getStringExtra("integrate.packageName"));
        assertEquals(MainActivity.class.getName(), intent.getStringExtra("integrate.className"));
        assertEquals("0.8", intent.getStringExtra("prob"));
        assertEquals("true", intent.getStringExtra("cutPhoto"));
        // The plugin marks the scan as "doing" before the scanner runs and gives no answer yet.
        assertEquals("doing", plateReg().getString("status", ""));
        assertNull(b.last());

        ActivityController<LPRActivity> scanner = Robolectric.buildActivity(LPRActivity.class, intent).setup();
        // A 64x48 frame with cost 0.25 and probability 0.93. These come back as the strings "0.25"
        // and "0.93".
        scanner.get().finishValue("京A12345", new byte[64 * 48 * 3 / 2], 64, 48, 0, 0.25, 0.93f);
        JSONObject result = poll(b, Duration.ofSeconds(30));
        assertEquals("0", result.getString("result"));
        assertEquals("京A12345", result.getString("recognitionResult"));
        // The photo path is built from the reqId the plugin stored: the external storage path,
        // then holdCapture, then reqId.jpeg.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/holdCapture/"
                + plateReg().getString("reqId", "") + ".jpeg", result.getString("captureFilePath"));
        assertEquals("0.25", result.getString("cost"));
        assertEquals("0.93", result.getString("prob"));
        // "0" because the confirm switch is off by default.
        assertEquals("0", result.getString("isOnlyConfirm"));
    }

    @Test
    public void aSecondScanWithinThreeSecondsIsRefused() throws Exception {
        start();
        // The refusal is given at once, without any looper time passing.
        JSONObject result = poll(start(), Duration.ZERO);
        assertEquals("-1", result.getString("result"));
        assertEquals("识别太频繁,稍等再试", result.getString("recognitionResult"));
    }

    @Test
    public void leavingTheScannerCancelsTheScan() throws Exception {
        Bridge b = start();
        ActivityController<LPRActivity> scanner = Robolectric.buildActivity(LPRActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Pausing the scanner writes "cancel". The plugin then answers -1 with the same message it
        // uses for a timeout.
        scanner.pause();
        assertEquals("cancel", plateReg().getString("status", ""));
        JSONObject result = poll(b, Duration.ofSeconds(30));
        assertEquals("-1", result.getString("result"));
        assertEquals("车牌识别超时", result.getString("recognitionResult"));
    }

    @Test
    public void noAnswerWithinFourHundredPollsTimesOut() throws Exception {
        Bridge b = start();
        // No answer within 11 seconds of looper time, then one within the next 30. Status stays
        // "doing", so the timeout does not rewrite the preferences.
        assertNull(poll(b, Duration.ofSeconds(11)));
        JSONObject result = poll(b, Duration.ofSeconds(30));
        assertEquals("车牌识别超时", result.getString("recognitionResult"));
        assertEquals("doing", plateReg().getString("status", ""));
    }
}
