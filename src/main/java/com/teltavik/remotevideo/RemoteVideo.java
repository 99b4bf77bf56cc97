/*
 * Opens video screens for JavaScript callers: "openVideoPlayback" starts VideoPlayActivity with a
 * query start time and machine name, and "openRealtimeVideo" starts RealtimePlayActivity with no
 * extras. Each call replies as soon as the activity is launched, not when playback ends. A launch
 * succeeds with a JSON string whose result is "0". A launch failure goes to the error callback
 * instead. The lifecycle overrides only log.
 */
package com.teltavik.remotevideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteVideo extends CordovaPlugin {
	private Handler handler = new Handler();
	private Activity mContext = null;

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		// Caches the host activity once the plugin is bound to Cordova.
		mContext = this.cordova.getActivity();
	}

	@Override
	public void onStart() {
		Log.e("hold api:on","RemoteVideo onStart ");

	}

	@Override
	public void onStop() {
		Log.e("hold api:on","RemoteVideo onStop ");
	}

	@Override
	public void onPause(boolean multitasking) {
		Log.e("hold api:on","RemoteVideo onPause ");
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.e("hold api:on","RemoteVideo onResume ");
	}

	@Override
	public void onDestroy() {
		Log.e("hold api:on","RemoteVideo onDestroy。退出录像服务");
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("openVideoPlayback")) {
			try {
				Intent intent = new Intent(cordova.getActivity(), VideoPlayActivity.class);
				// Arguments are read by position: index 0 is the start time and index 1 the
				// machine name; a missing one throws and is reported through the catch below.
				intent.putExtra("queryStartTime", args.getString(0));
				intent.putExtra("machineName",args.getString(1));
				// The activity is started on the host activity itself, so its result is delivered
				// to that activity rather than to this plugin.
				cordova.getActivity().startActivityForResult(intent,79);
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("result", "0");
				result.put("msg", "启动回放页面成功");
				JSONObject json = new JSONObject(result);
				callbackContext.success(json.toString());
			} catch (Exception e) {
				// Unlike success, failures are reported as a plain message string, not JSON.
				callbackContext.error("启动openVideoPlay失败:"+e.getMessage());
				Log.e("holdapi:videoPlayback", e.getMessage());
			}
			return true;
		} else if (action.equals("openRealtimeVideo")) {
			try {
				Intent intent = new Intent(cordova.getActivity(), RealtimePlayActivity.class);
				// Request code 82 distinguishes this screen from playback's 79 for whoever handles
				// the result.
				cordova.getActivity().startActivityForResult(intent,82);
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("result", "0");
				result.put("msg", "启动实时监控页面成功");
				JSONObject json = new JSONObject(result);
				callbackContext.success(json.toString());
			} catch (Exception e) {
				callbackContext.error("启动openRealtimeVideo失败:"+e.getMessage());
				Log.e("holdapi:videoPlayback", e.getMessage());
			}
			return true;
		}
		return false;
	}
}
