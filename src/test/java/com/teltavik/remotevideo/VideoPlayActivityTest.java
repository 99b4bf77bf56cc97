/*
 * Drives VideoPlayActivity end to end against a StandInServer whose address goes into the
 * remotevideo.openApiUrl property. Each test logs a project in, asks the RemoteVideo plugin
 * through Bridge to open playback for a camera name, and builds the activity from the intent that
 * call started. Camera lists and play addresses arrive asynchronously, so checks wait with
 * Screen.await, which runs the main looper until they hold.
 */
package com.teltavik.remotevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ezvizuikit.open.EZUIPlayer;
import com.teltavik.remotevideo.timeshaftbar.TimerShaftBar;

import java.text.SimpleDateFormat;
import java.util.List;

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
public class VideoPlayActivityTest {
    /** Today's recordings are what an address without begin and end times gives. */
    private static final String QUERY_TIME = new SimpleDateFormat("yyyy-MM-dd 00:30:00").format(new java.util.Date());
    /**
     * Built and set up for every test, because plugins are reached through its Cordova web view;
     * stop destroys it.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        System.setProperty("remotevideo.openApiUrl", server.url());
    }

    @After
    public void stop() {
        app.destroy();
        server.stop();
    }

    private VideoPlayActivity open(String projectId, String machineName) throws Exception {
        return Robolectric.buildActivity(VideoPlayActivity.class, intent(projectId, machineName)).setup().get();
    }

    /**
     * Writes the login preferences for projectId first, since the plugin and the screen read the
     * server address and project from them. The plugin only starts the activity. Robolectric
     * records that start instead of launching it, so the recorded intent is returned and callers
     * build the screen themselves.
     */
    private Intent intent(String projectId, String machineName) throws Exception {
        VideoPlayServiceTest.login(app.get(), server.url(), projectId);
        Bridge b = Bridge.exec(app.get(), "RemoteVideo", "openVideoPlayback", "[\"" + QUERY_TIME + "\",\"" + machineName + "\"]");
        assertEquals("OK {\"result\":\"0\",\"msg\":\"启动回放页面成功\"}", b.last());
        return shadowOf(app.get()).getNextStartedActivityForResult().intent;
    }

    private static <T extends View> T view(VideoPlayActivity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /**
     * Draws the bar into an off-screen bitmap and reads the pixel 8 px right of the centre and 2
     * px above the bottom edge. Comparing it before and after the answers arrive shows whether
     * recordings were drawn there.
     */
    private static int barColourAtTheLine(TimerShaftBar bar) {
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return bitmap.getPixel(bar.getWidth() / 2 + 8, bar.getHeight() - 2);
    }

    @Test
    public void theNamedCameraPlaysFromTheQueryTimeAndTheBarSeeksIt() throws Exception {
        VideoPlayActivity activity = open("p1", "仓库");
        EZUIPlayer player = view(activity, "player_ui");
        TimerShaftBar bar = view(activity, "timershaft_bar");
        // Sampled straight after setup, before waiting on the server, as the colour of an empty
        // bar.
        int empty = barColourAtTheLine(bar);
        Screen.await(() -> player.getUrl() != null);
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("录像回放-一号工地", "row: 大门", "row: 仓库", "row: 后门")));
        assertEquals("ezopen://GHIJKL@open.ys7.com/D10002/1.rec", player.getUrl());
        assertEquals(EZUIPlayer.STATUS_PLAY, player.getStatus());
        long query = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(QUERY_TIME).getTime();
        assertTrue(Math.abs(player.getPlayTime().getTimeInMillis() - query) < 10_000);
        assertTrue(empty != barColourAtTheLine(bar));

        long before = player.getPlayTime().getTimeInMillis();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 10, 0));
        // Dragging 200 px to the right moves playback back in time, and the expectation takes the
        // full bar width as two hours. With a 480 px bar the shift is 200 × 7,200,000 / 480 =
        // 3,000,000 ms, so playback should be fifty minutes earlier.
        long expected = before - 200L * 2 * 60 * 60 * 1000 / bar.getWidth();
        assertTrue(Math.abs(player.getPlayTime().getTimeInMillis() - expected) < 3_000);
    }

    @Test
    public void aCameraWithoutItsGroupParametersIsNotPlayed() throws Exception {
        VideoPlayActivity activity = open("p1", "后门");
        Screen.await(() -> "请先设置好该摄像头的工作组参数".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((EZUIPlayer) view(activity, "player_ui")).getUrl());
    }

    @Test
    public void aCameraListArrivingAfterTheScreenClosedIsIgnored() throws Exception {
        Intent intent = intent("p1", "仓库");
        // Holding the server's monitor while the screen is built, stopped and destroyed means any
        // server work that synchronizes on the same object cannot finish until the screen is gone.
        synchronized (server) {
            Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits until the late answer is posted to the main looper, then runs it; the test passes
        // if handling it throws nothing.
        Screen.awaitQueued();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlayFailureIsShownAsItsMessage() throws Exception {
        open("p2", "");
        Screen.await(() -> "播放地址错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noCamerasShowsTheNoVideoTextAndMissingArgumentsAreAnError() throws Exception {
        // Only created at this point, so the list's first adapter can be kept and the await below
        // can tell when the camera answer has replaced it.
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, intent("p3", "")).create();
        VideoPlayActivity activity = screen.get();
        ListView list = view(activity, "lvVideo");
        Object before = list.getAdapter();
        screen.start().postCreate(null).resume().visible();
        Screen.await(() -> list.getAdapter() != before);
        assertEquals(View.VISIBLE, view(activity, "tvNoVideo").getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // With no arguments the plugin answers with an error instead of starting a screen.
        String answer = Bridge.exec(app.get(), "RemoteVideo", "openVideoPlayback", "[]").last();
        assertTrue(answer, answer.startsWith("ERROR 启动openVideoPlay失败:"));
    }
}
