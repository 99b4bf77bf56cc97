/*
 * Runs a camera scanner that hands preview frames to the native plate recognizer and, on the first
 * match, stores the result and jumps to another activity. onCreate builds the UI and reads the
 * extras naming the target component, threshold and crop flag. It then posts native initialization
 * to the "lpr" HandlerThread, and mLockUIRender and apiLoaded keep frames out until that finishes.
 * Frames are cropped to NV21 on the same thread, and the static mDrop flag lets only one be in
 * flight. Results and a status flow through the "plateReg" SharedPreferences, and onResume must
 * clear mDrop before scanning restarts.
 */
package com.ixtator.lightlpr.sdk.cn;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teltavik.common.FakeR;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

public class LPRActivity extends Activity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {
	private static final String PLATE_REG_SP_KEY = "plateReg";

	private FakeR fakeR;
	ROIView lprFinderView;
	CameraView cameraView;
	Context mContext;
	String deviceId;
	/**
	 * Static, so it is shared by every instance of the activity. It is true while a frame is
	 * queued or being recognized, and it stays true after a match until onResume resets it.
	 */
	static AtomicBoolean mDrop = new AtomicBoolean(false);

	private String[] permissions = { Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	ImageButton mSettings;
	Rect roi;
	private final String SDK_VENDOR = "YOUR_SDK_VENDOR";

	private final String SDK_LICENSEKEY = "YOUR_SDK_LICENSE_KEY";

	ImageView flashView;
	Drawable[] flashImages = new Drawable[2];
	Boolean flashOn = false;
	boolean authorized = true;
	private ToggleButton tbIsConfirm;
	String isOnlyConfirm = "0";
	/**
	 * Set in onCreate before the init task is posted and cleared by prepareModel, so preview
	 * frames that arrive during native initialization are dropped.
	 */
	AtomicBoolean mLockUIRender = new AtomicBoolean(false);
	AtomicBoolean apiLoaded = new AtomicBoolean(false);
	HandlerThread mThread;
	Handler mHandle;
	String resultClassName = null;
	String resultPackageName = null;
	/**
	 * Minimum probability passed to recognizedYUV with every cropped frame.
	 */
	float resultProb = 0.9f;
	/**
	 * finishValue compares this with the string "true"; any other value saves the whole rotated
	 * frame.
	 */
	String cutPhoto = "false";
	/**
	 * Holds the scan region as x, y, width, height, filled from the same numbers as roi in
	 * onCreate.
	 */
	int[] cv_roi = { 0, 0, 0, 0 };
	File file;
	int seq = 0;
	String ipaddrs = "";
	private RenderScript rs;
	private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
	private Type.Builder yuvType;
	private Type.Builder rgbaType;

	private Allocation in;

	private Allocation out;
	String modelPath;

	/**
	 * Builds the RenderScript types and allocations only on the first call, sized from that call's
	 * buffer length and dimensions, and reuses them afterwards. Every later frame must therefore
	 * have the same size, and rs must already exist from onCreate.
	 */
	public Bitmap convertYUVtoRGB(byte[] data, int imageWidth, int imageHeight) {
		if (yuvType == null) {
			yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
			yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
			in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
			rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(imageWidth).setY(imageHeight);
			out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

		}

		in.copyFrom(data);

		yuvToRgbIntrinsic.setInput(in);
		// Converts the whole input allocation into RGBA pixels in out, which are then copied into
		// a new bitmap on each call.
		yuvToRgbIntrinsic.forEach(out);

		Bitmap bmpout = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		out.copyTo(bmpout);
		return bmpout;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(" LPRActivity", "onNewIntent");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = RenderScript.create(getBaseContext());
		fakeR = new FakeR(this);
		setContentView(fakeR.getId("layout", "activity_lpr"));

		cameraView = findViewById(fakeR.getId("id", "camera_view"));

		try {
			flashView = findViewById(fakeR.getId("id", "flash_view"));
			flashImages[0] = getResources().getDrawable(fakeR.getId("drawable", "star_off"));
			flashImages[1] = getResources().getDrawable(fakeR.getId("drawable", "star_on"));
			flashView.setImageDrawable(flashImages[0]);
			flashView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					flashOn = !flashOn;

					if (flashOn) {
						flashView.setImageDrawable(flashImages[1]);
						cameraView.flashOn(flashOn);
					} else {
						flashView.setImageDrawable(flashImages[0]);
						cameraView.flashOn(flashOn);
					}
				}
			});

		} catch (Exception e) {
			Log.e("图标获取异常", e.toString());
		}

		mContext = this.getBaseContext();
		// Returning here skips the confirm toggle, the permission request, native initialization
		// and the preview callback, so this instance never recognizes a frame.
		if (!isExternalStorageWritable() || !isExternalStorageReadable()) {
			Toast.makeText(this, "请先授权相册权限", Toast.LENGTH_LONG).show();
			return;
		}

		tbIsConfirm = findViewById(fakeR.getId("id", "tb_isConfirm"));
		// The listener is attached before the stored value is restored below, so a restoring
		// setChecked that changes the state just writes the same value back.
		tbIsConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isOnlyConfirm = "1";
				} else {
					isOnlyConfirm = "0";
				}
				saveIsConfirm(isOnlyConfirm);
			}
		});

		isOnlyConfirm = getIsConfirm();
		if (isOnlyConfirm.equals("1")) {
			tbIsConfirm.setChecked(true);
		} else {
			tbIsConfirm.setChecked(false);
		}

		deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		EasyPermissions.requestPermissions(this, "需要获取您的相册、照相使用权限", 1, permissions);

		Intent intent = getIntent();

		// These two extras name the activity started in finishValue, and both are needed there to
		// build the ComponentName.
		this.resultClassName = intent.getStringExtra("integrate.className");
		this.resultPackageName = intent.getStringExtra("integrate.packageName");
		// A missing or empty "prob" extra keeps the default threshold of 0.9.
		if (intent.getStringExtra("prob") != null && !intent.getStringExtra("prob").isEmpty()) {
			this.resultProb = Float.parseFloat(intent.getStringExtra("prob"));
		}

		// cutPhoto是否为“true”
		if (intent.getStringExtra("cutPhoto") != null && !intent.getStringExtra("cutPhoto").isEmpty()) {
			this.cutPhoto = intent.getStringExtra("cutPhoto");
		}

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 屏幕是否发生旋转；
		detectScreenRotate();

		Log.i("MainActivity",
				"DisplayMetrics imageWidth: " + dm.widthPixels + "  Height:" + dm.heightPixels + " mRotateDegree: " + mRotateDegree);

		// For a 1080x1920 portrait screen this gives left 108, top 384, right 972 and bottom 384 +
		// 864 * 4 / 5 = 1075, a box whose height is four fifths of its width.
		int width = (dm.widthPixels / 10);
		int height = dm.heightPixels / 5;
		int width1 = (9 * dm.widthPixels / 10);

		int height1 = height + ((width1 - width) * 4 / 5);
		// 横屏
		if (mRotateDegree == 90 || mRotateDegree == 270) {
			// In landscape the same proportions are taken from the swapped metrics, so a 1920x1080
			// display again gives 108, 384, 972 and 1075.
			width = dm.heightPixels / 10;
			height = (dm.widthPixels / 5);
			width1 = width * 9;
			height1 = height + ((width1 - width) * 4 / 5);

		}

		roi = new Rect(width, height, width1, height1);
		cv_roi[0] = width;
		cv_roi[1] = height;
		cv_roi[2] = width1 - width;
		cv_roi[3] = height1 - height;
		Log.i("LightLPR", roi.toString());

		// Register Native
		mLockUIRender.set(true);
		// Native init and every recognition run on this single looper thread, so they execute in
		// posting order, and init finishes before any frame task runs.
		mThread = new HandlerThread("lpr");
		mThread.start();
		mHandle = new Handler(mThread.getLooper());
		mHandle.post(new Runnable() {
			@Override
			public void run() {

				prepareModel();

			}
		});

		// Entries are joined with commas, and substring(1) drops the leading comma from the first
		// append; "unknown" is used when no address qualifies.
		String[] allNetInterface = LPRActivity.getAllNetInterface();
		if (allNetInterface != null) {
			for (String addrs : allNetInterface) {
				this.ipaddrs += "," + addrs;
			}
			this.ipaddrs = this.ipaddrs.substring(1);
		} else {
			this.ipaddrs = "unknown";
		}

		lprFinderView = new ROIView(getBaseContext(), dm.widthPixels, dm.heightPixels);

		RelativeLayout layout = findViewById(fakeR.getId("id", "videoLayout"));
		layout.addView(lprFinderView);

		// The check inside reads authorized now, while prepareModel may still be running, so
		// frames are held back by mLockUIRender and apiLoaded rather than by that check.
		handlePreViewCallBack();
	}

	/**
	 * Stores "1" or "0" in the "isConfirm" preferences file; commit writes synchronously on the
	 * calling thread, which here is the UI thread.
	 */
	private void saveIsConfirm(String isConfirm) {
		SharedPreferences isConfirmSp = mContext.getSharedPreferences("isConfirm", Context.MODE_PRIVATE);
		isConfirmSp.edit().putString("isConfirm", isConfirm).commit();
	}

	/**
	 * Returns "0" when nothing has been saved yet, so the toggle then starts unchecked.
	 */
	private String getIsConfirm() {
		SharedPreferences isConfirmSp = mContext.getSharedPreferences("isConfirm", Context.MODE_PRIVATE);
		return isConfirmSp.getString("isConfirm", "0");
	}

	/**
	 * Lists the non-loopback IPv4 addresses of interfaces that report a hardware address, each as
	 * "ip-mac". The MAC is written as two-digit hex bytes, each followed by a colon, so a six-byte
	 * MAC ends with a trailing colon. Returns null rather than an empty array when nothing
	 * qualifies, and a SocketException returns whatever was collected before it.
	 */
	public static String[] getAllNetInterface() {
		List<String> netInterfaceList = new ArrayList<>();

		try {
			for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list
					.hasMoreElements();) {
				NetworkInterface i = list.nextElement();
				for (Enumeration<InetAddress> addrs = i.getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress address = addrs.nextElement();
					if (address instanceof Inet6Address) {
						continue;
					}
					String ip = address.getHostAddress();
					byte[] mac = i.getHardwareAddress();
					if (mac == null) {
						continue;
					}
					StringBuilder macBuff = new StringBuilder();
					for (byte m : mac) {
						// Masking with 0xFF turns a negative byte such as -86 into 170, printed as
						// "aa"; single hex digits get a leading zero.
						String ss = Integer.toHexString(m & 0XFF);
						if (ss.length() == 1) {
							ss = "0".concat(ss);
						}
						macBuff.append(ss.concat(":"));
					}
					if (!"127.0.0.1".equals(ip)) {
						netInterfaceList.add(ip + "-" + macBuff.toString());
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}

		int size = netInterfaceList.size();
		if (size > 0) {
			String[] res = new String[size];
			for (int i = 0; i < size; i++) {
				res[i] = netInterfaceList.get(i);
			}
			return res;
		} else {
			return null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		detectScreenRotate();
	}

	/**
	 * Runs on the handler thread. It releases the render lock and marks the API loaded even when
	 * init returns nonzero, so a failed init is reported through authorized and the toast.
	 */
	private void prepareModel() {
		int rc = 0;

		// Below Android Q an empty device id is passed; from Q on, the ANDROID_ID setting is read
		// and passed instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			rc = LPRNative.init(this.mContext, SDK_VENDOR, SDK_LICENSEKEY, "");
		} else {
			String did = Settings.System.getString(this.mContext.getContentResolver(), Settings.System.ANDROID_ID);
			rc = LPRNative.init(this.mContext, SDK_VENDOR, SDK_LICENSEKEY, did);
		}

		if (rc != 0) {
			authorized = false;
			Toast.makeText(this, "初始化失败,错误码[ " + rc + " ]", Toast.LENGTH_LONG).show();
		}
		apiLoaded.getAndSet(true);
		mLockUIRender.set(false);

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		Toast.makeText(this, "相关权限获取成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Toast.makeText(this, "请同意相关权限，否则功能无法使用", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		// Only request code 10 re-registers the preview callback here, and only when the first
		// listed permission was granted.
		if (10 == requestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handlePreViewCallBack();
			} else {
				Toast.makeText(this, "权限不足,初始化失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Screen rotation in degrees (0, 90, 180 or 270), seeded from the display and then updated by
	 * the orientation listener; onCreate reads it to choose the scan box layout.
	 */
	private int mRotateDegree;
	private OrientationEventListener mOrientationListener;

	/**
	 * Seeds the angle from the display rotation index times 90. It then disables any earlier
	 * listener, so repeated calls from onConfigurationChanged do not leave several listeners
	 * enabled.
	 */
	void detectScreenRotate() {
		// 监听到第一个方向之前，以屏幕当前的旋转为准
		mRotateDegree = getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int rotation) {
				if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					return;
				}

				// 确保是顺时针，并且四舍五入为0,90,180,270
				int orientation = (rotation + 45) / 90 * 90;
				// A sensor reading of 314 gives 359 / 90 * 90 = 270, and 330 gives 360, which the
				// modulo turns into 0.
				mRotateDegree = orientation % 360;
			}
		};

		// 开启监听
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}
	}

	void handlePreViewCallBack() {

		if (authorized == false) {
			return;
		}

		cameraView.setPreviewCallback(new CameraView.PreviewCallback() {
			// 获取最优的预览大小
			@Override
			public void onGetPreviewOptimalSize(int optimalWidth, int optimalHeight) {
				Log.i("LPRActivity onGetPreviewOptimalSize", "optimalWidth: " + optimalWidth + " image Height:" + optimalHeight);

			}

			@Override
			public void onPreviewFrame(byte[] data, int width, int height, int rotation) {

				// Frames are ignored until native init has finished. compareAndSet below admits
				// one frame at a time, and frames arriving while it is queued or being recognized
				// are discarded.
				if (mLockUIRender.get() == true) {
					return;
				}
				if (apiLoaded.get() == false) {
					return;
				}
				if (mDrop.compareAndSet(false, true)) {
					mHandle.post(() -> {
						mDrop.getAndSet(true);
						long start = System.currentTimeMillis();

						// The crop starts a third of the way across and a tenth of the way down;
						// for a 1280x720 frame with rotation 90, left is 426 and top is 72.
						int left = width / 3;
						int top = height / 10;

						// ！！！必须2的倍数
						left = left / 2 * 2;
						// NV21 stores one interleaved V/U pair per 2x2 block of pixels, so even
						// offsets keep the chroma copy aligned with the luma rows and columns.
						top = top /2  *2;

						// 根据传入的宽高和图片的宽高，计算裁剪区域
						int nWidth = left * 6;
						// With top 72, nHeight is 576; when the frame is rotated, the width
						// becomes 576 * 3 / 4 = 432, kept even.
						int nHeight = top * 8;
						if (rotation % 180 != 0) {
							// 宽度必须为2的倍数
							nWidth = nHeight * 3 / 4 / 2 * 2;
						}

						// For the example this is 432 * 576 * 3 / 2 = 373248 bytes: a full-size
						// luma plane plus half-height interleaved chroma.
						byte[] nv21 = new byte[nWidth * nHeight * 3 / 2]; // 初始化一个新的byte数组用于存放裁剪后的数据

						// 裁剪Y分量
						int offsetSrc = top * width + left; // 原camera帧y分量数据的offsetSrc
						int offsetDest = 0; // 复制后的offsetDest
						for (int i = 0; i < nHeight; i++) {
							System.arraycopy(data, offsetSrc, nv21, offsetDest, nWidth); // 一行一行地copy
							offsetSrc += width; // 原camera帧y分量数据的offsetSrc
							offsetDest += nWidth;
						}

						// 裁剪UV分量
						offsetSrc = width * height + width * top / 2 + left; // 原camera帧uv分量数据的offsetSrc
						// Chroma rows start after the whole luma plane, are half as many, and
						// begin at row top / 2. For the example this is 921600 + 1280 * 36 + 426 =
						// 968106, and each chroma row is nWidth bytes because V and U alternate.
						for (int i = 0; i < nHeight / 2; i++) {
							System.arraycopy(data, offsetSrc, nv21, offsetDest, nWidth); // 一行一行地复制
							offsetDest += nWidth;
							offsetSrc += width;
						}

						String res = LPRNative.recognizedYUV(nv21, nHeight, nWidth, rotation, resultProb);

						long end = System.currentTimeMillis();
						// Elapsed milliseconds become seconds, so 250 ms is stored as 0.25.
						double diff = (end - start) * 0.001;

						if (res.length() > 0) {
							// Any non-empty string counts as a hit, and only its first
							// comma-separated entry is used: hyphen-separated field 0 is taken as
							// the plate and field 2 is parsed as the probability.
							String[] txt = res.split(",")[0].split("-");
							// The full uncropped frame, not the crop, is passed on for saving.
							// mDrop stays true here, so no further frames are recognized until
							// onResume clears it.
							cameraView.releaseCamera();
							finishValue(txt[0], data, width, height, rotation, diff, Float.parseFloat(txt[2]));

						} else {
							// When no plate is found, clearing the flag lets the next preview
							// frame be admitted.
							mDrop.getAndSet(false);
						}

					});
				}
			}
		});
	}

	/**
	 * Runs on the handler thread. It writes the result fields and the status "regDone"
	 * synchronously and saves the photo on a separate thread, which later sets the status to
	 * "filesaved". It then starts the activity named by the integrate extras and sends this task
	 * to the back without waiting for the save.
	 */
	public void finishValue(String plateNo, byte[] data, int imageWidth, int imageHeight, int rotation, double diff,
			float prob) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(PLATE_REG_SP_KEY, Context.MODE_PRIVATE);
		// The photo is named after the "reqId" value already in these preferences; an empty value
		// yields ".jpeg".
		String reqId = sharedPreferences.getString("reqId", "");
		sharedPreferences.edit()
				.putString("plateNo", plateNo)
				.putString("cost", String.valueOf(diff))
				.putString("prob", String.valueOf(prob))
				.putString("isOnlyConfirm", isOnlyConfirm)
				.putString("status", "regDone")
				.commit();

		// The saving thread gets its own copy of the frame rather than the array the camera handed
		// in.
		byte[] tmpYuvData = new byte[data.length];
		System.arraycopy(data, 0, tmpYuvData, 0, data.length);
		// 启动个子线程来保存图片，与UI无关，不占用UI主线程资源，防止页面卡顿。

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(30);
					YuvImage image = new YuvImage(tmpYuvData, ImageFormat.NV21, imageWidth, imageHeight, null);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 100, stream);
					Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());

					// 旋转方式
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					// 得到旋转变换后的图片
					Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, imageWidth, imageHeight, matrix, true);

					Bitmap destBitmap = rotatedBitmap;
					// With cutPhoto "true" the margins are dropped: a 1080x1920 bitmap keeps an
					// 864x1344 region starting at 108, 288.
					if (cutPhoto.equals("true")) {
						int offsetX = (int) (rotatedBitmap.getWidth() * 0.1); //x偏移量
						int offsetY = (int) (rotatedBitmap.getHeight() * 0.15); //y偏移量
						int w = (int) (rotatedBitmap.getWidth() * 0.8); //宽度
						int h = (int) (rotatedBitmap.getHeight() * 0.7); //高度
						destBitmap = Bitmap.createBitmap(rotatedBitmap, offsetX, offsetY, w, h);
					}

					String name = reqId + ".jpeg";

					// Removes, on yet another thread, every file in holdCapture whose name does
					// not contain this one, so the deletion runs alongside the write below.
					deleteOldCaptureFiles(name);

					String photoFile = Environment.getExternalStorageDirectory().getPath() + "/holdCapture/" + name;

					File sdcardFile = new File(Environment.getExternalStorageDirectory().getPath() + "/holdCapture");
					if (!sdcardFile.exists()) {
						sdcardFile.mkdir();
					}
					FileOutputStream outStream = new FileOutputStream(photoFile);

					if (destBitmap != null) {
						// Larger bitmaps get lower JPEG quality: 40 above 2 MiB, 60 above 1 MiB,
						// otherwise 70. An 864x1344 ARGB bitmap needs 864 * 1344 * 4 = 4644864
						// bytes and is written at 40.
						int bytes = destBitmap.getAllocationByteCount();
						int quality = 70;
						if (bytes > 2 * 1024 * 1024) {
							quality = 40;
						} else if (bytes > 1024 * 1024) {
							quality = 60;
						}
						destBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
					}
					outStream.close();
					mContext.getSharedPreferences(PLATE_REG_SP_KEY, Context.MODE_PRIVATE)
							.edit()
							.putString("status", "filesaved")
							.commit();
				} catch (Exception e) {
					Log.e("", e.toString());
				}
			}
		}).start();

		Intent integrateIntent = new Intent();
		integrateIntent.setComponent(new ComponentName(resultPackageName, resultClassName));
		startActivity(integrateIntent);
		moveTaskToBack(true);

	}

	/**
	 * The comparison is case-insensitive and by substring, so the current file and any name
	 * containing it survive.
	 */
	private void deleteOldCaptureFiles(String holderName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String oldPath = Environment.getExternalStorageDirectory().getPath() + "/holdCapture/";
				File oldDir = new File(oldPath);
				if (oldDir.exists()) {
					for (File file : oldDir.listFiles()) {
						String filename = file.getName().toLowerCase();
						boolean contains = filename.contains(holderName.toLowerCase());
						if (contains == false) {
							try {
								file.delete();
							} catch (Exception e) {
								Log.e("hold LPRActivity", "hold 删除截图文件失败".concat(file.getName()));
							}
						}
					}
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		Log.e(" LPRActivity", "onPause");
		// Only a "doing" status becomes "cancel"; the "regDone" and "filesaved" values written by
		// finishValue are left intact.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(PLATE_REG_SP_KEY, Context.MODE_PRIVATE);
		String status = sharedPreferences.getString("status", "");
		if (status.equals("doing")) {
			sharedPreferences.edit().putString("status", "cancel").commit();
		}
		cameraView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e(" LPRActivity", "onResume");
		super.onResume();
		// Re-admits frames after returning, including after a match left the flag set.
		mDrop.set(false);
		cameraView.onResume();
		flashOn = false;
		flashView.setImageDrawable(flashImages[0]);
	}

	@Override
	protected void onDestroy() {
		Log.e(" LPRActivity", "onDestroy");
		// Quitting the recognition looper drops any frame or init tasks still queued on it.
		if (mThread != null) {
			mThread.quit();
		}
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		super.onDestroy();
	}
}
