/*
 * Launches a license-plate recognition activity and reports its outcome to JavaScript by polling
 * the "plateReg" shared preferences. A call is refused if the previous request began less than 3
 * seconds ago. Otherwise the call stores a new time-based request id, resets plateNo and sets
 * status to "doing". It then starts LPRActivity and polls status on the handler's thread until a
 * result, a cancel or the time limit. Every outcome, failures included, goes to the success
 * callback as a JSON string whose "result" field is "0" or "-1".
 */
package com.teltavik.platerecognition;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ixtator.lightlpr.sdk.cn.LPRActivity;
import com.teltavik.common.LogcatHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateRecognitionPlugin extends CordovaPlugin {
	private Handler handler = new Handler();
	/**
	 * Request ids are the current time to the millisecond in this pattern, so a stored id also
	 * records when that request began.
	 */
	private SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMddHHmmssS");
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("startPlateRecognition")) {
			try {
				String prob = args.getString(0); //置信度
				String cutPhoto = args.getString(1); //是否截图
				SharedPreferences pref = cordova.getActivity().getSharedPreferences("plateReg", Context.MODE_PRIVATE);
				String preReqId = pref.getString("reqId","");
				// An empty id means no earlier request is stored, so the rate check is skipped.
				if(!preReqId.isEmpty()){
					Date preBeginTime =	myFmt.parse(preReqId);
					Date now = new Date();
					// For example, a stored id from 1.5 s ago gives a difference of 1500 ms, which
					// is under 3000, so the call is rejected without starting the activity.
					if(now.getTime() - preBeginTime.getTime() < 3000){//两次识别请求间隔必须大于3秒
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("result", "-1");
						result.put("recognitionResult", "识别太频繁,稍等再试");
						result.put("captureFilePath", "");
						JSONObject json = new JSONObject(result);
						// Rejections are sent through success with result "-1", so callers must
						// check the field rather than rely on the error callback.
						callbackContext.success(json.toString());
						return true;
					}
				}
				String reqId = getDatetimeNoSymbol();
				// Clearing plateNo and setting status to "doing" before launch keeps values from
				// an earlier run from being read as this run's result; commit writes them before
				// the activity starts.
				pref.edit().putString("reqId",reqId).putString("plateNo","").putString("status","doing").commit();
				Intent intent = new Intent();
				intent.setClass(cordova.getActivity(), LPRActivity.class);
				// Splitting on "$" drops any inner or anonymous class suffix, leaving the outer
				// class name.
				String className = cordova.getActivity().getClass().getName().split("\\$")[0];
				intent.putExtra("integrate.packageName", cordova.getActivity().getClass().getPackage().getName()); //集成项目包名
				intent.putExtra("integrate.className", className); //集成项目的启动类名
				intent.putExtra("prob", prob);
				intent.putExtra("cutPhoto", cutPhoto);
				cordova.getActivity().startActivity(intent);
				//单开一个线程，轮询识别结果
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
					  final long startTime =  System.currentTimeMillis();
						final Runnable r = new Runnable() {
              // cnt lives in the Runnable because it reposts itself, so the count carries across
              // checks.
              int cnt = 0;
							@Override
							public void run() {
								cnt++;
								SharedPreferences pref = cordova.getActivity().getSharedPreferences("plateReg", Context.MODE_PRIVATE);
								String status = pref.getString("status","");
								// Only "doing" reschedules; "regDone", "filesaved" and "cancel"
								// each end with a single callback, and any other value stops
								// polling without one.
								if(status.equals("doing")){
								  // First check at 100 ms, then 399 reposts 30 ms apart, so the
								  // timeout reply comes on the 400th check after about 100 + 399 ×
								  // 30 = 12070 ms.
								  if(cnt < 400) {
                    handler.postDelayed(this, 30);
                  } else{
										Map<String, Object> result = new HashMap<String, Object>();
										result.put("result", "-1");
										result.put("recognitionResult", "车牌识别超时");
										result.put("captureFilePath", "");
                    double cost = System.currentTimeMillis() - startTime;
                    Log.e("hold api","车牌识别超时,耗时:" + String.valueOf(cost * 0.001));
										JSONObject json = new JSONObject(result);
										callbackContext.success(json.toString());
								  }
								}else if(status.equals("regDone") ||status.equals("filesaved") ){
									Map<String, Object> result = new HashMap<String, Object>();
									result.put("result", "0");
									result.put("recognitionResult", pref.getString("plateNo",""));
									// The capture path is built from reqId rather than read from
									// preferences.
									result.put("captureFilePath", Environment.getExternalStorageDirectory().getPath() + "/holdCapture/"+ reqId + ".jpeg");
									result.put("cost", pref.getString("cost",""));//后台动作耗时
									result.put("prob", pref.getString("prob",""));//置信度如0.6
									result.put("isOnlyConfirm", pref.getString("isOnlyConfirm","0"));
									JSONObject json = new JSONObject(result);
									callbackContext.success(json.toString());
                  double cost = System.currentTimeMillis() - startTime;
									String logMsg = "识别结果" + pref.getString("plateNo","");
                  Log.e("hold api", cnt + "次,"+logMsg + "耗时:" + String.valueOf(cost * 0.001) + " 置信度:" + pref.getString("prob",""));

								}else if(status.equals("cancel")) {
									Map<String, Object> result = new HashMap<String, Object>();
									result.put("result", "-1");
									result.put("recognitionResult", "车牌识别超时");
									result.put("captureFilePath", "");
									JSONObject json = new JSONObject(result);
									callbackContext.success(json.toString());
								}
							}
						};
            handler.postDelayed(r, 100);
					}
				});
			} catch (Exception e) {
				// Reached on a missing argument, an unparseable stored id or a failed activity
				// start; the message carries the exception text.
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("result", "-1");
				result.put("recognitionResult", "startPlateRecognition启动失败:" + e.getMessage());
				result.put("captureFilePath", "");
				JSONObject json = new JSONObject(result);
				callbackContext.success(json.toString());
				Log.e("hold:startPlateRecognition",e.getMessage());
			}
			return true;
		}
		return false;
	}
	
	private String getDatetimeNoSymbol() {
		return myFmt.format(new Date());
	}

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		// Log capture started here under the "PlateRecognition" tag is stopped in onDestroy with
		// the same tag.
		LogcatHelper.getInstance("PlateRecognition",cordova.getActivity().getApplicationContext()).start();
	}

	@Override
	public void onStart() {
		Log.e("hold api:on","PlateRecognition onStart ");
	}

	@Override
	public void onStop() {
		Log.e("hold api:on","PlateRecognition onStop ");
	}

	@Override
	public void onPause(boolean multitasking) {
		Log.e("hold api:on","PlateRecognition onPause ");
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.e("hold api:on","PlateRecognition onResume ");
	}

	@Override
	public void onDestroy() {
		Log.e("hold api:on","PlateRecognition onDestroy");
		LogcatHelper.getInstance("PlateRecognition",cordova.getActivity().getApplicationContext()).stop();
	}
}
