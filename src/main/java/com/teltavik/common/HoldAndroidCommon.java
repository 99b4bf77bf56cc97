/*
 * Cordova plugin that starts a logcat helper when initialized and stops it on destroy, logs each
 * lifecycle event, and serves one JavaScript action, "sendAppLoginInfo". That action parses a JSON
 * string from its first argument, saves five string fields to private shared preferences and
 * answers with a small JSON success message.
 */
package com.teltavik.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoldAndroidCommon extends CordovaPlugin {

	private Handler handler = new Handler();
	// 宿主Activity
	private Activity mContext = null;

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		mContext = cordova.getActivity();
		// onDestroy looks up the helper again with the same name and application context and stops
		// it.
		LogcatHelper.getInstance("holdandroidcommon", this.cordova.getActivity()
				.getApplicationContext()).start();
	}

	@Override
	public void onStart() {
		Log.e("hold api:on", "holdcommon onStart ");
	}

	@Override
	public void onStop() {
		Log.e("hold api:on", "holdcommon onStop ");
	}

	@Override
	public void onPause(boolean multitasking) {
		Log.e("hold api:on", "holdcommon onPause ");
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.e("hold api:on", "holdcommon onResume ");
	}

	@Override
	public void onDestroy() {
		Log.e("hold api:on", "holdcommon onDestroy");
		LogcatHelper.getInstance("holdandroidcommon", this.cordova.getActivity()
				.getApplicationContext()).stop();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Any other action returns false, which Cordova reports to JavaScript as an invalid
		// action.
		if (action.equals("sendAppLoginInfo")) {
			try {
				// The payload arrives as a JSON string, not a JSON object, so it is parsed
				// separately below.
				String params = args.getString(0);
				JSONObject jsonobj = null;
				try {
					jsonobj = new JSONObject(params);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				// All five keys are read before anything is written, so a missing key throws and
				// stores nothing.
				String serviceUrl = jsonobj.getString("serviceUrl");
				String projectId = jsonobj.getString("projectId");
				String projectName = jsonobj.getString("projectName");
				String userId = jsonobj.getString("userId");
				String token = jsonobj.getString("token");
				
				// Other code reads these values back under the same file name "appLoginInfo".
				SharedPreferences sp = this.cordova.getActivity()
						.getApplicationContext()
						.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE);
				// Each key is committed in its own synchronous edit, so a failure partway leaves
				// earlier keys saved.
				sp.edit().putString("serviceUrl", serviceUrl).commit();
				sp.edit().putString("projectId", projectId).commit();
				sp.edit().putString("projectName", projectName).commit();
				sp.edit().putString("userId", userId).commit();
				sp.edit().putString("token", token).commit();

				Map<String, String> map = new HashMap<String, String>();
				map.put("result", "0");
				map.put("msg", "设置Android端共通信息成功");
				JSONObject realJsonObject = new JSONObject(map);
				String realJsonStr = realJsonObject.toString();

				callbackContext.success(realJsonStr);
			} catch (Exception e) {
				// Any failure in parsing or saving ends up here; the action still returns true
				// because it was handled.
				callbackContext.error("启动setCurrentProject失败:"
						+ e.getMessage());
				Log.e("holdapi:setPj", e.getMessage());
			}
			return true;
		} 
		return false;
	}

}
