/*
 * Robolectric tests of RealtimePlayActivity against a test server whose URL is passed through the
 * remotevideo.openApiUrl system property. open logs in, starts the screen through the RemoteVideo
 * plugin action and waits until the camera list shows and the SDK holds an access token. The tests
 * cover tapping a row to play it, pan-tilt start and stop calls, the list shrinking when controls
 * appear, a list arriving after close, saving and going to a preset, and the countdown that sends
 * a camera back to its preset. The server records its API calls in order in openApiCalls.
 */
package com.teltavik.remotevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ezvizuikit.open.EZUIKit;
import com.ezvizuikit.open.EZUIPlayer;
import com.videogo.openapi.EzvizAPI;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shipper.gc777.cn.Bridge;
import shipper.gc777.cn.MainActivity;
import shipper.gc777.cn.Screen;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RealtimePlayActivityTest {
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private StandInServer server;
    private RealtimePlayActivity activity;

    @Before
    public void open() throws Exception {
        server = new StandInServer();
        System.setProperty("remotevideo.openApiUrl", server.url());
        // Clearing the token makes each test start logged out, so the wait below proves the login
        // happened.
        EZUIKit.setAccessToken(null);
        VideoPlayServiceTest.login(app.get(), server.url(), "p1");
        assertEquals("OK {\"result\":\"0\",\"msg\":\"启动实时监控页面成功\"}",
                Bridge.exec(app.get(), "RemoteVideo", "openRealtimeVideo", "[]").last());
        // The plugin starts the screen for a result; that intent builds the activity under test.
        activity = Robolectric.buildActivity(RealtimePlayActivity.class,
                shadowOf(app.get()).getNextStartedActivityForResult().intent).setup().get();
        Screen.await(() -> Screen.texts(activity).contains("row: 后门")
                && EzvizAPI.getInstance().getEZAccessToken().getAccessToken() != null);
    }

    @After
    public void stop() {
        app.destroy();
        server.stop();
    }

    private <T extends View> T view(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private EZUIPlayer tap(int row) throws InterruptedException {
        ListView list = view("lvVideo");
        // The row's view, position and id are all given as row, as a real tap on an unscrolled
        // list would give them.
        list.performItemClick(list.getChildAt(row), row, row);
        EZUIPlayer player = view("player_ui");
        // Waits until the player reports STATUS_PLAY, so callers see the URL that is actually
        // playing.
        Screen.await(() -> player.getStatus() == EZUIPlayer.STATUS_PLAY);
        return player;
    }

    private void touch(String button, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and up events at point (5,5) inside the button, both stamped with the current
        // uptime.
        view(button).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    private void click(String id) {
        view(id).performClick();
    }

    @Test
    public void tappingACameraPlaysItAndItsArrowsPanAndStop() throws Exception {
        assertEquals(View.GONE, view("ptz_control_ly").getVisibility());
        // Row 0 plays channel 1 of device D10001, and playing shows both the pan-tilt and preset
        // controls.
        assertEquals("ezopen://ABCDEF@open.ys7.com/D10001/1.live", tap(0).getUrl());
        assertEquals(View.VISIBLE, view("ptz_control_ly").getVisibility());
        assertEquals(View.VISIBLE, view("ptz_control_preset").getVisibility());
        touch("ptz_left_btn", MotionEvent.ACTION_DOWN);
        // Pressing sends one start call and releasing one stop call, for the same device and the
        // same trailing value.
        Screen.await(() -> server.openApiCalls.size() == 1);
        touch("ptz_left_btn", MotionEvent.ACTION_UP);
        Screen.await(() -> server.openApiCalls.size() == 2);
        assertEquals(List.of("device/ptz/start D10001 2", "device/ptz/stop D10001 2"), server.openApiCalls);
    }

    @Test
    public void anotherCameraPlaysOnceTheControlsLeaveRoomForFewerRows() throws Exception {
        tap(1);
        ListView list = view("lvVideo");
        // Showing the controls for a playing camera shrinks the list to fewer than three visible
        // rows.
        Screen.await(() -> list.getChildCount() < 3);
        assertEquals("ezopen://ABCDEF@open.ys7.com/D10001/1.live", tap(0).getUrl());
    }

    @Test
    public void aTappedRowOfTheScrolledListShowsThatItPlays() throws Exception {
        tap(0);
        ListView list = view("lvVideo");
        Screen.await(() -> list.getChildCount() < 3);
        // After scrolling, child 0 is position 1. Clicking it must mark that same row view as
        // playing.
        list.setSelection(1);
        Screen.await(() -> list.getFirstVisiblePosition() == 1);
        View row = list.getChildAt(0);
        list.performItemClick(row, 1, 1);
        int playing = activity.getResources().getIdentifier("tv_video_play", "id", activity.getPackageName());
        assertEquals(View.VISIBLE, row.findViewById(playing).getVisibility());
    }

    @Test
    public void aCameraListArrivingAfterTheScreenClosedIsIgnored() throws Exception {
        // The screen is built and destroyed while this thread holds the server object's monitor,
        // so any server code that needs that monitor runs only afterwards and its answer meets a
        // closed screen.
        synchronized (server) {
            Robolectric.buildActivity(RealtimePlayActivity.class).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets queued background work finish, then runs what it posted to the main looper. The
        // test passes if that raises nothing.
        Screen.awaitQueued();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPositionIsSavedAndGoneTo() throws Exception {
        tap(1);
        // Going to a preset before any is saved only shows a toast and sends no move.
        click("gotoPreset");
        assertEquals("请先收藏", ShadowToast.getTextOfLatestToast());
        click("savePreset");
        Screen.await(() -> "保存云台收藏点成功".equals(ShadowToast.getTextOfLatestToast()));
        // Saving stores "1" for D10002 on the server, and the go-to then moves the camera to
        // preset 1.
        assertEquals("1", server.device("D10002").get("licValues6"));
        click("gotoPreset");
        Screen.await(() -> server.openApiCalls.contains("device/preset/move D10002 1"));
    }

    @Test
    public void theCameraReturnsToItsSavedPositionAfterThePanTiltCountdown() throws Exception {
        tap(0);
        touch("ptz_top_btn", MotionEvent.ACTION_DOWN);
        touch("ptz_top_btn", MotionEvent.ACTION_UP);
        // ptzList is private, so it is read by reflection. Its first entry is row 0's countdown
        // state.
        Field field = RealtimePlayActivity.class.getDeclaredField("ptzList");
        field.setAccessible(true);
        Map<String, Object> countdown = ((List<Map<String, Object>>) field.get(activity)).get(0);
        // A pan starts the countdown at 12 and sets hasDonePTZ.
        assertEquals(12, countdown.get("pastCounter"));
        assertEquals(true, countdown.get("hasDonePTZ"));
        // eleven of the twelve five-second ticks have passed; the next one sends the camera back
        countdown.put("pastCounter", 1);
        Screen.await(() -> server.openApiCalls.contains("device/preset/move D10001 1"));
        // The return to the preset clears hasDonePTZ, so no further return happens until the next
        // pan.
        assertEquals(false, countdown.get("hasDonePTZ"));
        // a position saved anew is where the next countdown returns
        click("savePreset");
        Screen.await(() -> "保存云台收藏点成功".equals(ShadowToast.getTextOfLatestToast()));
        touch("ptz_top_btn", MotionEvent.ACTION_DOWN);
        touch("ptz_top_btn", MotionEvent.ACTION_UP);
        // Shortens the new countdown the same way. Expecting preset 2 shows that the second save
        // created a new preset number.
        countdown.put("pastCounter", 1);
        Screen.await(() -> server.openApiCalls.contains("device/preset/move D10001 2"));
    }
}
