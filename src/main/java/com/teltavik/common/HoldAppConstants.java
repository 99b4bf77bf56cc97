/*
 * Reads login state from the private "appLoginInfo" SharedPreferences file: the service base URL,
 * the current project id and name, and the user id and token, each falling back to a fixed
 * placeholder string when the key is absent. refreshHoldToken builds a POST URL from the stored
 * service URL and user id. When the JSON reply carries a zero result code, it writes the new token
 * and refresh token back into the same preferences. The project and user holders are non-static
 * inner classes, so they are created through a HoldAppConstants instance.
 */
package com.teltavik.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HoldAppConstants {
	// handler 的msg
	public static final int HANDLE_MSG_SHOWLISTVIEW = 11;
	public static final int HANDLE_MSG_SHOWTOAST = 12;

	/**
	 * Never returns null: with no stored value the result is "noserviceUrl", which
	 * refreshHoldToken would then prefix to its request path.
	 */
	public String getWebServiceUrl(Context context) {
		String serviceUrl;
		SharedPreferences appLoginInfo = context.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE);
		serviceUrl = appLoginInfo.getString("serviceUrl", "noserviceUrl"); // serviceUrl 为空

		return serviceUrl;
	}

	/**
	 * Only the id and name are loaded, both defaulting to "noproject"; projectType and
	 * projectParam stay null.
	 */
	public CurrentProject getCurrentProject(Context context) {
		CurrentProject cp = new CurrentProject();
		SharedPreferences appLoginInfo = context.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE);
		String projectId = appLoginInfo.getString("projectId", "noproject"); // projectId
																				// 为空
		String projectName = appLoginInfo.getString("projectName", "noproject");
		cp.setProjectId(projectId);
		cp.setProjectName(projectName);
		return cp;
	}

	/**
	 * Missing entries come back as "noid" and "notoken" rather than null.
	 */
	public HoldUser getHoldUser(Context context) {
		HoldUser user = new HoldUser();
		SharedPreferences appLoginInfo = context.getSharedPreferences("appLoginInfo", Context.MODE_PRIVATE);
		String id = appLoginInfo.getString("userId", "noid"); // user 为空
		String token = appLoginInfo.getString("token", "notoken"); // token 为空
		user.setId(id);
		user.setToken(token);
		return user;
	}

	public void refreshHoldToken(final Context context) {
		HoldAppConstants hac = new HoldAppConstants();
		HoldAppConstants.HoldUser hu = hac.getHoldUser(context);
		String uid = hu.getId();
		// For uid "42" the full URL ends in "getInitAccessToken?&userId=42", since queryString
		// starts with "&".
		String queryString = "&userId=" + uid;
		String tokenUrl = hac.getWebServiceUrl(context);
		String fullUrl = tokenUrl + "/holdMy/getInitAccessToken?" + queryString;
		// Runs after refreshHoldToken has returned; a transport error or a nonzero result leaves
		// the stored token untouched.
		final AsyncHttpClient.StringCallback stringCallback = new AsyncHttpClient.StringCallback() {
			// 定义回调
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				if (e == null) {
					try {
						JSONTokener jsonParser = new JSONTokener(result);
						// A reply that is not a JSON object throws here and is caught below.
						JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
						int reCode = jsonObject.getInt("result");
						String msg = jsonObject.getString("msg");
						if (reCode != 0) {
							return;
						}
						SharedPreferences appLoginInfo = context.getSharedPreferences("appLoginInfo",
								Context.MODE_PRIVATE);
						JSONObject data = jsonObject.getJSONObject("userdata");
						String token = data.getString("token");
						String refreshToken = data.getString("refreshToken");
						// Each value is written in its own synchronous commit.
						appLoginInfo.edit().putString("token", token).commit();
						appLoginInfo.edit().putString("refreshToken", refreshToken).commit();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

			}

		};
		AsyncHttpPost post = new AsyncHttpPost(fullUrl);
		AsyncHttpClient.getDefaultInstance().executeString(post, stringCallback);
	}

	public class CurrentProject implements Serializable {
		private String projectId;
		private String projectName;
		private String projectType;
		private Object projectParam;

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public String getProjectName() {
			return projectName;
		}

		public void setProjectName(String projectName) {
			this.projectName = projectName;
		}

		public String getProjectType() {
			return projectType;
		}

		public void setProjectType(String projectType) {
			this.projectType = projectType;
		}

		public Object getProjectParam() {
			return projectParam;
		}

		public void setProjectParam(Object projectParam) {
			this.projectParam = projectParam;
		}

	}

	public class HoldUser implements Serializable {
		private String id;
		private String token;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

	}
}
