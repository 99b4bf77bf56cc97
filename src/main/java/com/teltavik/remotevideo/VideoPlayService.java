/*
 * Wraps six remote calls for camera viewing and pan-tilt control. Each sends an asynchronous POST
 * with its parameters in the query string, parses the JSON reply in the completion callback, and
 * reports through ResponseCallback.onResponse with status 0 for success and -1 for anything else.
 * Three methods call the app's own web service, taking its base URL, user id and token from
 * HoldAppConstants; that service marks success with integer "result" 0. The other three call the
 * camera open API at openApiUrl() with the access token held by the EzvizAPI singleton, and treat
 * string "code" "200" as success; nothing in this class stores that token.
 */
package com.teltavik.remotevideo;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.teltavik.common.HoldAppConstants;
import com.teltavik.common.ResponseCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EzvizAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoPlayService {
    /**
     * Base address of the camera platform's open API; the system property "remotevideo.openApiUrl"
     * points it elsewhere.
     */
    static String openApiUrl() {
        // System.getProperty returns the second argument whenever the property is unset, so the
        // public address is used unless a caller sets the property first, for example in a test
        // pointing at a local server.
        return System.getProperty("remotevideo.openApiUrl", "https://open.ys7.com");
    }

    /**
     * Fetches the camera-platform login data from the app's own service for the stored user. On
     * result 0 the reply's "map" field is handed on as a Map; on any other result, parse error or
     * transport error the callback gets -1 with the still-empty map, so the receiver never sees
     * null. Unlike the other service calls, result 99 gets no token refresh here.
     */
    public void getEzAPPInfo(final Context context, final ResponseCallback callback) {


        HoldAppConstants holdAppConstants = new HoldAppConstants();
        HoldAppConstants.HoldUser user = holdAppConstants.getHoldUser(context);
        String Params = "&userId=" + user.getId();
        Params += "&token=" + user.getToken();

        AsyncHttpPost post = new AsyncHttpPost(holdAppConstants.getWebServiceUrl(context).concat("/login/getEzAccessToken?").concat(Params));

        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {

                // Created before the request outcome is known so every branch, including the
                // catch, passes the same non-null map.
                Map map = new HashMap<>();
                if (e == null) {
                    try {
                        // If the body is not a JSON object, the tokenizer or the cast throws and
                        // control falls to the catch, which reports -1 with the fixed error text.
                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        //返回是否成功标识
                        int flag = jsonObject.getInt("result");
                        //返回成功与否消息
                        String message = jsonObject.getString("msg");
                        if (flag == 0) {
                            // getString gives the field as JSON text, which Gson rebuilds as a
                            // Map; JSON numbers come back as Double, so a field holding 7 arrives
                            // as 7.0.
                            map = new Gson().fromJson(jsonObject.getString("map"), Map.class);
                            callback.onResponse(0, message, map, null);
                        } else {
                            callback.onResponse(-1, message, map, null);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        callback.onResponse(-1, "获取AccessToken错误", map, null);
                    }
                } else {
                    // Reached when the HTTP layer itself failed, so there is no body to parse.
                    callback.onResponse(-1, "获取AccessToken错误", map, null);
                }
            }
        });
    }


    /**
     * Lists the current project's cameras of type "ezcam" with deleteFlag 0 from the app's own
     * service and passes them to the callback as a List of VideoSourceModel.
     */
    public void getEZVideoSourceList(final Context context, final ResponseCallback callback){
        HoldAppConstants holdAppConstants = new HoldAppConstants();
        HoldAppConstants.CurrentProject project = holdAppConstants.getCurrentProject(context);
        HoldAppConstants.HoldUser user = holdAppConstants.getHoldUser(context);
        String Params = "&userId=" + user.getId();
        Params += "&token=" + user.getToken();
        Params += "&projectId=" + project.getProjectId();
        Params += "&deviceType=" + "ezcam";
        Params +="&deleteFlag=0";

        AsyncHttpPost post = new AsyncHttpPost(holdAppConstants.getWebServiceUrl(context).concat("/driver/getProjectDevice?").concat(Params));

        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {

                List<VideoSourceModel> videoSourceModels = new ArrayList<VideoSourceModel>();
                if (e == null) {
                    try {
                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        //返回是否成功标识
                        int flag = jsonObject.getInt("result");
                        //返回成功与否消息
                        String message = jsonObject.getString("msg");
                        if (flag == 0) {
                            JsonParser parser = new JsonParser();
                            // "rows" is read as text and reparsed as an array. Gson fills each
                            // element into a VideoSourceModel by matching JSON keys to field
                            // names. An empty array still reports success with an empty list.
                            JsonArray jsonArray = parser.parse(jsonObject.getString("rows")).getAsJsonArray();
                            Gson gson = new Gson();
                            for (JsonElement model : jsonArray) {
                                VideoSourceModel videoSourceModel = gson.fromJson(model, VideoSourceModel.class);
                                videoSourceModels.add(videoSourceModel);
                            }
                            callback.onResponse(0, message, videoSourceModels, null);
                        } else if (flag == 99) {
                            HoldAppConstants holdAppConstants = new HoldAppConstants();
                            holdAppConstants.refreshHoldToken(context);
                            callback.onResponse(-1, "请重试", videoSourceModels, null);
                        } else {
                            callback.onResponse(-1, message, videoSourceModels, null);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        callback.onResponse(-1, "获取摄像头列表错误", videoSourceModels, null);
                    }
                } else {
                    callback.onResponse(-1, "获取摄像头列表错误", videoSourceModels, null);
                }
            }
        });
    }

    /**
     * Stores a preset index for a camera serial under the current project in the app's own
     * service. The list argument to the callback is always empty; only the status and message
     * matter.
     */
    public void savePresetPositionForEZ(String cameraNum,String positionIndex,final Context context, final ResponseCallback callback){
        HoldAppConstants holdAppConstants = new HoldAppConstants();
        HoldAppConstants.CurrentProject project = holdAppConstants.getCurrentProject(context);
        HoldAppConstants.HoldUser user = holdAppConstants.getHoldUser(context);
        String Params = "&userId=" + user.getId();
        Params += "&token=" + user.getToken();
        Params += "&projectId=" + project.getProjectId();
        Params += "&ezCamSerial=" + cameraNum;
        Params +="&presetIndex="+positionIndex;

        AsyncHttpPost post = new AsyncHttpPost(holdAppConstants.getWebServiceUrl(context).concat("/driver/savePresetPositionForEZ?").concat(Params));

        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {

                List<VideoSourceModel> videoSourceModels = new ArrayList<VideoSourceModel>();
                if (e == null) {
                    try {
                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        //返回是否成功标识
                        int flag = jsonObject.getInt("result");
                        //返回成功与否消息
                        String message = jsonObject.getString("msg");
                        if (flag == 0) {
                            // The reply's own msg is replaced by a fixed success text.
                            callback.onResponse(0, "保存云台收藏点成功", videoSourceModels, null);
                        } else if (flag == 99) {
                            HoldAppConstants holdAppConstants = new HoldAppConstants();
                            holdAppConstants.refreshHoldToken(context);
                            callback.onResponse(-1, "请重试", videoSourceModels, null);
                        } else {
                            callback.onResponse(-1, message, videoSourceModels, null);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        callback.onResponse(-1, "保存云台收藏点失败", videoSourceModels, null);
                    }
                } else {
                    callback.onResponse(-1, "保存云台收藏点失败", videoSourceModels, null);
                }
            }
        });

    }



    /**
     * Starts or stops pan-tilt movement on channel 1 of a camera through the open API. The
     * direction is command.getCommand() and the speed is fixed at 2. It reports 0 when the reply's
     * code is "200" and otherwise passes on the reply's msg.
     */
    public void doPtzCmd(String deviceSerial, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, final  ResponseCallback callback) {

        String path ="";
        // The endpoint depends on the action: START selects the ptz/start path and STOP selects
        // the ptz/stop path.
        if (action==EZConstants.EZPTZAction.EZPTZActionSTART){
            path = openApiUrl() + "/api/lapp/device/ptz/start?";
        }else if (action==EZConstants.EZPTZAction.EZPTZActionSTOP){
            path = openApiUrl() + "/api/lapp/device/ptz/stop?";
        }


        // The token comes from the EzvizAPI singleton at call time, so it must already be set
        // there before this method runs.
        String Params ="&accessToken="+EzvizAPI.getInstance().getEZAccessToken().getAccessToken();
        Params +="&deviceSerial="+deviceSerial;
        Params +="&channelNo="+"1";
        Params +="&direction="+command.getCommand();
        Params +="&speed="+"2";

        AsyncHttpPost post = new AsyncHttpPost(path.concat(Params));



        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source,  String result) {

                List<VideoSourceModel> videoSourceModels  = new ArrayList<VideoSourceModel>();
                if(e== null){
                    try {

                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        //返回是否成功标识
                        String flag = jsonObject.getString("code");
                        //返回成功与否消息
                        String message = jsonObject.getString("msg");
                        if (flag.equals("200")) {
                            callback.onResponse(0,message,videoSourceModels,null);
                        } else {
                            callback.onResponse(-1,message,videoSourceModels,null);
                        }

                    }catch (Exception e1){
                        e1.printStackTrace();
                        callback.onResponse(-1,"云台控制错误",videoSourceModels,null);
                    }
                }else{
                    callback.onResponse(-1,"云台控制错误",videoSourceModels,null);
                }
            }
        });
    }

    /**
     * Asks the open API to save the camera's current position as a preset on channel 1. On success
     * the callback's result is the new preset's index as a String; on every failure it is an empty
     * string rather than a list.
     */
    public void addPresetPositionEZ(String deviceSerial, final  ResponseCallback callback) {

        String Params ="&accessToken="+EzvizAPI.getInstance().getEZAccessToken().getAccessToken();
        Params +="&deviceSerial="+deviceSerial;
        Params +="&channelNo="+"1";

        AsyncHttpPost post = new AsyncHttpPost(openApiUrl().concat("/api/lapp/device/preset/add?").concat(Params));



        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source,  String result) {

                List<VideoSourceModel> videoSourceModels  = new ArrayList<VideoSourceModel>();
                if(e== null){
                    try {

                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        //返回是否成功标识
                        String flag = jsonObject.getString("code");
                        //返回成功与否消息
                        String message = jsonObject.getString("msg");
                        if (flag.equals("200")) {
                            JSONObject data =  jsonObject.getJSONObject("data");
                            // Read through getString, so a numeric index such as 3 reaches the
                            // callback as "3".
                            String index =data.getString("index");
                            callback.onResponse(0,message,index,null);
                        } else {
                            callback.onResponse(-1,message,"",null);
                        }

                    }catch (Exception e1){
                        e1.printStackTrace();
                        callback.onResponse(-1,"云台添加收藏错误","",null);
                    }
                }else{
                    callback.onResponse(-1,"云台添加收藏错误","",null);
                }
            }
        });
    }

    /**
     * Turns channel 1 of the camera to the preset stored under index. Success and failure follow
     * the same "code" "200" rule as doPtzCmd, and the list argument is always empty.
     */
    public void moveToPresetPositionEZ(String deviceSerial,String index,final  ResponseCallback callback) {

        String Params ="&accessToken="+EzvizAPI.getInstance().getEZAccessToken().getAccessToken();
        Params +="&deviceSerial="+deviceSerial;
        Params +="&channelNo="+"1";
        Params +="&index="+index;
        AsyncHttpPost post = new AsyncHttpPost(openApiUrl().concat("/api/lapp/device/preset/move?").concat(Params));
        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source,  String result) {

                List<VideoSourceModel> videoSourceModels  = new ArrayList<VideoSourceModel>();
                if(e== null){
                    try {

                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        //返回是否成功标识
                        String flag = jsonObject.getString("code");
                        //返回成功与否消息
                        String message = jsonObject.getString("msg");
                        if (flag.equals("200")) {

                            callback.onResponse(0,message,videoSourceModels,null);
                        } else {
                            callback.onResponse(-1,message,videoSourceModels,null);
                        }

                    }catch (Exception e1){
                        e1.printStackTrace();
                        callback.onResponse(-1,"旋转到云台收藏点失败",videoSourceModels,null);
                    }
                }else{
                    callback.onResponse(-1,"旋转到云台收藏点失败",videoSourceModels,null);
                }
            }
        });
    }


}
