/*
 * Opens the default camera in onResume, picks the preview size whose aspect ratio best matches the
 * view, forces NV21 and reports the size the camera accepted to the registered callback before
 * starting the preview. After that, onPreviewFrame passes each frame on with that width, height
 * and the rotation worked out at open time. onPause and releaseCamera detach the callback, stop
 * the camera and free it, and flashOn does nothing outside that open span. setPreviewCallback must
 * be called before onResume, or the size report is missed.
 */
package com.ixtator.lightlpr.sdk.cn;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Preview of the back camera. Every NV21 preview frame is handed on with its size and the
 * rotation that makes it upright.
 */
public class CameraView extends SurfaceView implements Camera.PreviewCallback {

	public interface PreviewCallback {
		void onGetPreviewOptimalSize(int optimalWidth, int optimalHeight);

		void onPreviewFrame(byte[] data, int width, int height, int rotation);
	}

	/**
	 * Null while closed. onResume returns early when this is set, so repeated resumes reuse the
	 * open camera rather than opening a second one.
	 */
	Camera camera;
	private PreviewCallback previewCallback;
	/**
	 * Read back from the camera after setParameters, so these hold the size the camera accepted,
	 * which may differ from the one requested.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * Clockwise degrees from 0 to 270, computed only in onResume. A display rotation while the
	 * camera is open takes effect only after it is reopened.
	 */
	private int rotation;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPreviewCallback(PreviewCallback callback) {
		this.previewCallback = callback;
	}

	public void onResume() {
		if (camera != null) {
			return;
		}
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none. The null check below covers that case as well as a thrown open failure.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("CameraView", "open camera failed: " + e.getMessage());
		}
		if (camera == null) {
			return;
		}
		rotation = backCameraRotation();
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = optimalSize(params.getSupportedPreviewSizes());
		if (size != null) {
			params.setPreviewSize(size.width, size.height);
		}
		params.setPreviewFormat(android.graphics.ImageFormat.NV21);
		camera.setParameters(params);
		// Parameters are fetched again so the stored size is what the camera applied, not what was
		// asked for.
		Camera.Size preview = camera.getParameters().getPreviewSize();
		previewWidth = preview.width;
		previewHeight = preview.height;
		if (previewCallback != null) {
			previewCallback.onGetPreviewOptimalSize(previewWidth, previewHeight);
		}
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Log.e("CameraView", "preview display failed: " + e.getMessage());
		}
		// The callback is registered before startPreview so the first frame is not lost.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void onPause() {
		releaseCamera();
	}

	public void releaseCamera() {
		if (camera != null) {
			// The callback is removed before release so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void flashOn(boolean on) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (previewCallback != null && data != null) {
			previewCallback.onPreviewFrame(data, previewWidth, previewHeight, rotation);
		}
	}

	/**
	 * The size whose aspect ratio is closest to the view's (long side over short side), the larger
	 * of two equally close ones.
	 */
	private Camera.Size optimalSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		// Falls back to the display size when the view has not been laid out yet, because onResume
		// can run before layout.
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		// Math.max(1, ...) keeps a zero short side from dividing by zero. Example: a 1080x1920
		// view gives 1920/1080 ≈ 1.778.
		double target = (double) Math.max(w, h) / Math.max(1, Math.min(w, h));
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size s : sizes) {
			double diff = Math.abs((double) Math.max(s.width, s.height) / Math.min(s.width, s.height) - target);
			// With a target of 1.778, 640x480 (1.333, diff 0.444) loses to 1280x720 (diff 0).
			// 1920x1080 ties with 1280x720 within 1e-6 and wins on area.
			if (best == null || diff < bestDiff - 1e-6
					|| (Math.abs(diff - bestDiff) <= 1e-6 && s.width * s.height > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}

	private int backCameraRotation() {
		int sensor = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				sensor = info.orientation;
				break;
			}
		}
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int degrees = 0;
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		// If no back camera is found, sensor stays 0. Example: sensor 90 with the display at
		// ROTATION_0 gives (90-0+360)%360 = 90, and with ROTATION_90 gives 0.
		return (sensor - degrees + 360) % 360;
	}
}
