/*
 * Calls VideoPlayService directly against a StandInServer. Before each test, login preferences for
 * project p1 are written and the open API address is put in remotevideo.openApiUrl. The service
 * answers through ResponseCallback, so call turns each request into a blocking Answer by waiting
 * for that callback. The tests cover app info, the camera list, recovering from a replaced token,
 * pan-tilt and preset commands, and failures for a missing address or a non-JSON answer.
 */
package com.teltavik.remotevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.ezvizuikit.open.EZUIKit;
import com.teltavik.common.HoldAppConstants;
import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoPlayService service = new VideoPlayService();
    private StandInServer server;

    /** One answer of a service call: code, message and data. */
    static class Answer {
        int code;
        String msg;
        Object data;
    }

    /**
     * Hands a callback to the request and blocks on a latch until it is called, failing the test
     * after ten seconds; the callback's fourth value is dropped. The latch also makes the fields
     * written on the callback's thread visible to the caller once await returns.
     */
    static Answer call(Consumer<com.teltavik.common.ResponseCallback> request) throws InterruptedException {
        Answer answer = new Answer();
        CountDownLatch done = new CountDownLatch(1);
        request.accept((code, msg, data, extra) -> {
            answer.code = code;
            answer.msg = msg;
            answer.data = data;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer;
    }

    /**
     * Uses commit so the keys are stored before the next service call reads them. A second call
     * overwrites the same keys, as the non-JSON test does with a bad address.
     */
    static SharedPreferences login(Context context, String serviceUrl, String projectId) {
        SharedPreferences sp = context.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE);
        sp.edit().putString("serviceUrl", serviceUrl).putString("projectId", projectId)
                .putString("projectName", "一号工地").putString("userId", "u1").putString("token", "t1").commit();
        return sp;
    }

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        System.setProperty("remotevideo.openApiUrl", server.url());
        login(context, server.url(), "p1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> locations(Answer answer) {
        List<String> names = new ArrayList<>();
        // Call only on a successful answer, because data is cast to a list of VideoSourceModel
        // without a check.
        for (VideoSourceModel m : (List<VideoSourceModel>) answer.data) {
            names.add(m.getLocation());
        }
        return names;
    }

    @Test
    public void theAppInfoAndTheProjectsCamerasComeFromTheServer() throws Exception {
        Answer info = call(cb -> service.getEzAPPInfo(context, cb));
        assertEquals(0, info.code);
        assertEquals("standin-app-key", ((Map) info.data).get("appKeyEz"));
        assertTrue(((Map) info.data).get("accessTokenEZ").toString().startsWith("at."));
        Answer list = call(cb -> service.getEZVideoSourceList(context, cb));
        assertEquals(0, list.code);
        assertEquals(List.of("大门", "仓库", "后门"), locations(list));
        assertEquals("1", ((List<VideoSourceModel>) list.data).get(0).getLicValues6());
    }

    @Test
    public void aReplacedTokenIsRefreshedAndTheNextCallSucceeds() throws Exception {
        // After renewToken the token t1 written at login no longer matches, so the first list call
        // fails with -1. A refreshToken then appears in the preferences without any further call.
        server.renewToken("u1");
        Answer list = call(cb -> service.getEZVideoSourceList(context, cb));
        assertEquals(-1, list.code);
        assertEquals("请重试", list.msg);
        SharedPreferences sp = context.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE);
        // Polls up to 200 × 25 ms, five seconds, for the refreshed token to be stored.
        for (int i = 0; i < 200 && sp.getString("refreshToken", "").isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertTrue(sp.getString("refreshToken", "").length() > 0);
        assertEquals(0, call(cb -> service.getEZVideoSourceList(context, cb)).code);
        assertEquals(0, call(cb -> service.savePresetPositionForEZ("D10002", "3", context, cb)).code);
        // The saved preset shows up as licValues6 on the device record the server keeps.
        assertEquals("3", server.device("D10002").get("licValues6"));
    }

    @Test
    public void panTiltAndPresetsGoToTheOpenApi() throws Exception {
        // The pan-tilt and preset calls use the EZUIKit access token, so it is set from a fresh
        // app-info answer first.
        EZUIKit.setAccessToken((String) ((Map) call(cb -> service.getEzAPPInfo(context, cb)).data).get("accessTokenEZ"));
        assertEquals(0, call(cb -> service.doPtzCmd("D10001", EZConstants.EZPTZCommand.EZPTZCommandLeft,
                EZConstants.EZPTZAction.EZPTZActionSTART, cb)).code);
        assertEquals(0, call(cb -> service.doPtzCmd("D10001", EZConstants.EZPTZCommand.EZPTZCommandLeft,
                EZConstants.EZPTZAction.EZPTZActionSTOP, cb)).code);
        // The server records each open API call as its path, the device serial and a last value.
        assertEquals(List.of("device/ptz/start D10001 2", "device/ptz/stop D10001 2"), server.openApiCalls);
        Answer added = call(cb -> service.addPresetPositionEZ("D10001", cb));
        assertEquals("2", added.data);
        assertEquals(0, call(cb -> service.moveToPresetPositionEZ("D10001", "2", cb)).code);
        Answer unknown = call(cb -> service.moveToPresetPositionEZ("D10001", "9", cb));
        assertEquals(-1, unknown.code);
        assertEquals("预置点不存在", unknown.msg);
        // A token the server does not know makes the next preset call fail with the token error
        // message.
        EZUIKit.setAccessToken("expired");
        assertEquals("accessToken异常或过期", call(cb -> service.addPresetPositionEZ("D10001", cb)).msg);
    }

    @Test
    public void noServiceUrlAndAnAnswerThatIsNotJsonFail() throws Exception {
        // Without serviceUrl, HoldAppConstants falls back to its noserviceUrl value, and the
        // app-info call then fails.
        context.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE).edit().remove("serviceUrl").commit();
        assertEquals("noserviceUrl", new HoldAppConstants().getWebServiceUrl(context));
        Answer none = call(cb -> service.getEzAPPInfo(context, cb));
        assertEquals(-1, none.code);
        assertEquals("获取AccessToken错误", none.msg);
        // A path the server does not answer with JSON makes the camera list fail with its list
        // error.
        login(context, server.url() + "/nowhere", "p1");
        Answer text = call(cb -> service.getEZVideoSourceList(context, cb));
        assertEquals(-1, text.code);
        assertEquals("获取摄像头列表错误", text.msg);
    }
}
