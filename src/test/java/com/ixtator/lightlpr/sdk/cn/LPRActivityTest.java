/*
 * Robolectric tests of LPRActivity. They cover the licence toast on a refused start, defaults for
 * missing extras, the missing-storage path, the saved confirm switch, the flash toggle, hand-off
 * of preview frames to the recognition thread, and finishValue saving the photo. open starts the
 * activity with the extras the plate plugin sends, then drains mHandle so work posted during start
 * has run before any assertion. Storage is mounted before each test because saving writes under
 * external storage.
 */
package com.ixtator.lightlpr.sdk.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LPRActivityTest {
    /**
     * Frame size used by capture. The NV21 buffer is 640*480*3/2 = 460,800 bytes.
     */
    private static final int W = 640;
    private static final int H = 480;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * cutPhoto is passed as the string "true" or "false", as the plugin sends it.
     */
    private static LPRActivity open(String cutPhoto) throws InterruptedException {
        Intent intent = new Intent().putExtra("integrate.packageName", "shipper.gc777.cn")
                .putExtra("integrate.className", "shipper.gc777.cn.MainActivity")
                .putExtra("prob", "0.8").putExtra("cutPhoto", cutPhoto);
        LPRActivity activity = Robolectric.buildActivity(LPRActivity.class, intent).setup().get();
        drain(activity);
        return activity;
    }

    /** Waits until the recognition thread has run what was posted to it. */
    private static void drain(LPRActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A handler runs its posts in order, so this count-down happens only after everything
        // posted earlier has run.
        activity.mHandle.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries of 25 ms, about five seconds. The final assertion makes a timeout fail
        // the test rather than pass quietly.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theRefusedLicenceIsShown() throws Exception {
        LPRActivity activity = open("false");
        assertEquals("初始化失败,错误码[ 1001 ]", ShadowToast.getTextOfLatestToast());
        // After a refused licence the activity records itself as not authorized, besides showing
        // the error toast.
        assertFalse(activity.authorized);
    }

    @Test
    public void withoutTheThresholdAndCutExtrasTheDefaultsHold() throws Exception {
        // With no extras at all, the threshold falls back to 0.9 and cutPhoto to "false".
        LPRActivity activity = Robolectric.buildActivity(LPRActivity.class).setup().get();
        assertEquals(0.9f, activity.resultProb, 0);
        assertEquals("false", activity.cutPhoto);
    }

    @Test
    public void withoutStorageTheScreenAsksForItAndStillCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<LPRActivity> screen = Robolectric.buildActivity(LPRActivity.class, new Intent()).setup();
        assertEquals("请先授权相册权限", ShadowToast.getTextOfLatestToast());
        // The screen is driven through pause, stop and destroy to show that teardown still works
        // after the storage toast.
        screen.pause().stop().destroy();
    }

    @Test
    public void theConfirmSwitchIsSavedAndRestored() throws Exception {
        LPRActivity first = open("false");
        ToggleButton toggle = first.findViewById(first.getResources().getIdentifier("tb_isConfirm", "id", first.getPackageName()));
        assertFalse(toggle.isChecked());
        // The click toggles the switch on and stores "1" under isConfirm. A second activity must
        // read that back both into the switch and into isOnlyConfirm.
        toggle.performClick();
        assertEquals("1", first.getSharedPreferences("isConfirm", Context.MODE_PRIVATE).getString("isConfirm", ""));
        LPRActivity second = open("false");
        assertTrue(((ToggleButton) second.findViewById(toggle.getId())).isChecked());
        assertEquals("1", second.isOnlyConfirm);
    }

    @Test
    public void theFlashViewSwapsItsImageAndTheTorch() throws Exception {
        LPRActivity activity = open("false");
        // The first click shows flashImages[1] and puts the camera in torch mode; the second
        // returns both.
        activity.flashView.performClick();
        assertSame(activity.flashImages[1], activity.flashView.getDrawable());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.cameraView.camera.getParameters().getFlashMode());
        activity.flashView.performClick();
        assertSame(activity.flashImages[0], activity.flashView.getDrawable());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.cameraView.camera.getParameters().getFlashMode());
    }

    @Test
    public void aPreviewFrameReachesTheRecogniserAndAfterNoHitTheNextIsTaken() throws Exception {
        LPRActivity activity = open("false");
        Camera.Size size = activity.cameraView.camera.getParameters().getPreviewSize();
        CountDownLatch release = new CountDownLatch(1);
        // This post blocks the recognition thread, so the frame delivered next stays queued behind
        // it and the looper is seen as not idle.
        activity.mHandle.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // An NV21 buffer of the camera's current preview size: width*height*3/2.
        shadowOf(activity.cameraView.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(shadowOf(activity.mThread.getLooper()).isIdle());
        release.countDown();
        drain(activity);
        // After the frame ran and no plate was found, mDrop is false again, so the next frame will
        // be accepted.
        assertFalse(LPRActivity.mDrop.get());
    }

    private File capture(String cutPhoto) throws Exception {
        LPRActivity activity = open(cutPhoto);
        SharedPreferences pref = activity.getSharedPreferences("plateReg", Context.MODE_PRIVATE);
        // Sets the state the plugin leaves before it starts the scanner: a request id and status
        // "doing".
        pref.edit().putString("reqId", "20261215080000" + cutPhoto).putString("status", "doing").commit();
        File dir = new File(Environment.getExternalStorageDirectory(), "holdCapture");
        dir.mkdirs();
        // A leftover photo in the capture folder, which the save is expected to delete.
        File old = new File(dir, "older.jpeg");
        assertTrue(old.createNewFile());
        // Arguments are plate, NV21 frame, width, height, rotation 90, cost 0.1 and probability
        // 0.95.
        activity.finishValue("沪B54321", new byte[W * H * 3 / 2], W, H, 90, 0.1, 0.95f);
        assertEquals("沪B54321", pref.getString("plateNo", ""));
        assertEquals("regDone", pref.getString("status", ""));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("shipper.gc777.cn.MainActivity", back.getComponent().getClassName());
        // Saving runs apart from the calling thread. Status moves from "regDone" to "filesaved"
        // once the file is written and older files are removed.
        waitFor(() -> "filesaved".equals(pref.getString("status", "")) && !old.exists());
        return new File(dir, "20261215080000" + cutPhoto + ".jpeg");
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void finishValueSavesThePhotoAndReturnsToTheApp() throws Exception {
        Bitmap whole = decode(capture("false"));
        assertNotNull(whole);
        // Rotation 90 swaps the sides: the 640x480 frame is saved 480 wide and 640 high.
        assertEquals(H, whole.getWidth());
        assertEquals(W, whole.getHeight());
        Bitmap cut = decode(capture("true"));
        // The cut keeps 80% of the rotated width and 70% of its height: 480*0.8 = 384 and 640*0.7
        // = 448.
        assertEquals((int) (H * 0.8), cut.getWidth());
        assertEquals((int) (W * 0.7), cut.getHeight());
    }
}
