/*
 * Bridges Cordova JavaScript calls to LocationOpenApi shipment tracking. execute maps the action
 * name to auth, start, send or stop; each of these reads positional string arguments, calls the
 * SDK asynchronously and answers through the CallbackContext from inside the SDK listener.
 * Successful results, and the entries returned on a send failure, are turned into a single string
 * by shippingNoteInfoListToString. auth initialises the SDK before authenticating, while start,
 * send and stop pass arguments 0–2 through unchanged and describe one shipment built from the
 * later arguments.
 */
package quaraRel;

import android.app.Activity;

import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class sjwhLocationSdk extends CordovaPlugin {
    /**
     * Returning true tells Cordova the action was taken and that the reply will come through
     * callbackContext; false for any other name reports the action as not handled. A JSONException
     * from a missing argument propagates out of this method.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("auth")) {
            auth(args, callbackContext);
            return true;
        } else if (action.equals("start")) {
            start(args, callbackContext);
            return true;
        } else if (action.equals("send")) {
            send(args, callbackContext);
            return true;
        } else if (action.equals("pause")) {

            // pause and restart are accepted without an SDK call or a callback, so the JavaScript
            // caller receives no result for them.
            return true;
        } else if (action.equals("restart")) {

            return true;
        } else if (action.equals("stop")) {
            stop(args, callbackContext);
            return true;
        } 
        return false;
    }

    /**
     * Replies success with the message when it is non-empty and an error otherwise; null counts as
     * empty.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void auth(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // init runs first, on every auth call, with the application object. Arguments 0–3 are then
        // read in order for the SDK auth call, so a missing index throws JSONException after init
        // but before auth.
        Activity activity = cordova.getActivity();
        //初始化Sdk
        LocationOpenApi.init(cordova.getActivity().getApplication());
        //鉴权方法
        LocationOpenApi.auth(activity, args.getString(0), args.getString(1), args.getString(2), args.getString(3), new OnResultListener() {
                    @Override
                    public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {

                        // The listener can run after execute has returned, which is why
                        // callbackContext is captured as final.
                        String str = shippingNoteInfoListToString(shippingNoteInfos);
                        callbackContext.success(str);
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        callbackContext.error("auth 接口失败回调：" + code + ", " + message);
                    }
                }
        );
    }

    private void start(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Argument layout: 3 is the shipping note number, 4 the serial number, 5 and 6 the region
        // codes, 7–10 the start longitude, start latitude, end longitude and end latitude as
        // decimal strings, and 11 and 12 the location texts. A non-numeric coordinate makes
        // Double.parseDouble throw NumberFormatException, which leaves execute unchecked, not as a
        // JSONException.
        ShippingNoteInfo start = new ShippingNoteInfo();
        start.setShippingNoteNumber(args.getString(3));//运单号
        start.setSerialNumber(args.getString(4));//流水号
        start.setStartCountrySubdivisionCode(args.getString(5));//起始地地区行政区代码
        start.setEndCountrySubdivisionCode(args.getString(6));//目的地地区行政区代码
        start.setStartLongitude(Double.parseDouble(args.getString(7)));//起始地经度
        start.setStartLatitude(Double.parseDouble(args.getString(8)));//起始地纬度
        start.setEndLongitude(Double.parseDouble(args.getString(9)));//目的地经度
        start.setEndLatitude(Double.parseDouble(args.getString(10)));//目的地纬度
        start.setStartLocationText(args.getString(11));//起始地详细文本
        start.setEndLocationText(args.getString(12));//目的地详细文本
        // The SDK takes an array of shipments, but each call here sends exactly one.
        ShippingNoteInfo[] shippingNoteInfoArray = new ShippingNoteInfo[1];
        shippingNoteInfoArray[0] = start;

        //开机打点方法
        LocationOpenApi.start(cordova.getActivity(), args.getString(0), args.getString(1), args.getString(2), shippingNoteInfoArray,
                new OnResultListener() {
                    @Override
                    public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {

                        String str = shippingNoteInfoListToString(shippingNoteInfos);
                        callbackContext.success(str);
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        callbackContext.error("start接口失败回调：" + code + ", " + message);
                    }
                });
    }

    private void send(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // send needs only the shipping note number and serial number from indices 3 and 4; indices
        // 0–2 are used the same way as in start.
        ShippingNoteInfo send = new ShippingNoteInfo();
        send.setShippingNoteNumber(args.getString(3));//运单号
        send.setSerialNumber(args.getString(4));//流水号
        ShippingNoteInfo[] shippingNoteInfoArray = new ShippingNoteInfo[1];
        shippingNoteInfoArray[0] = send;
        //发送打点方法
        LocationOpenApi.send(cordova.getActivity(), args.getString(0), args.getString(1), args.getString(2), shippingNoteInfoArray,
                new OnSendResultListener() {
                    @Override
                    public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                        String str = shippingNoteInfoListToString(shippingNoteInfos);
                        callbackContext.success(str);
                    }

                    @Override
                    public void onFailure(String code, String message, List<ShippingNoteInfo> shippingNoteInfos) {
                        String str = shippingNoteInfoListToString(shippingNoteInfos);
                        callbackContext.error("send接口失败回调：" + code + ", " + message + ", " + str);
                    }
                }
        );
    }

    private void stop(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Uses the same argument layout as start, indices 3–12, so a caller can reuse one argument
        // array for both calls.
        ShippingNoteInfo stop = new ShippingNoteInfo();
        stop.setShippingNoteNumber(args.getString(3));//运单号
        stop.setSerialNumber(args.getString(4));//流水号
        stop.setStartCountrySubdivisionCode(args.getString(5));//起始地地区行政区代码
        stop.setEndCountrySubdivisionCode(args.getString(6));//目的地地区行政区代码
        stop.setStartLongitude(Double.parseDouble(args.getString(7)));//起始地经度
        stop.setStartLatitude(Double.parseDouble(args.getString(8)));//起始地纬度
        stop.setEndLongitude(Double.parseDouble(args.getString(9)));//目的地经度
        stop.setEndLatitude(Double.parseDouble(args.getString(10)));//目的地纬度
        stop.setStartLocationText(args.getString(11));//起始地详细文本
        stop.setEndLocationText(args.getString(12));//目的地详细文本
        ShippingNoteInfo[] shippingNoteInfoArray = new ShippingNoteInfo[1];
        shippingNoteInfoArray[0] = stop;

        //关机打点方法
        LocationOpenApi.stop(cordova.getActivity(), args.getString(0), args.getString(1), args.getString(2), shippingNoteInfoArray,
                new OnResultListener() {
                    @Override
                    public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                        String str = shippingNoteInfoListToString(shippingNoteInfos);
                        callbackContext.success(str);
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        callbackContext.error("stop 接口失败回调：" + code + ", " + message);
                    }
                }
        );
    }

    /**
     * Returns "" for a null or empty list. Otherwise it serialises each non-null entry and joins
     * them with "#$", adding no separator after the entry at the last index; three entries A, B
     * and C give "{A}#${B}#${C}".
     */
    private String shippingNoteInfoListToString(List<ShippingNoteInfo> shippingNoteInfos) {
        if (shippingNoteInfos == null || shippingNoteInfos.size() <= 0) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < shippingNoteInfos.size(); i++) {
            ShippingNoteInfo info = shippingNoteInfos.get(i);
            if (info == null) {
                continue;
            }
            String str = shippingNoteInfoToString(info);
            // Inside the loop i < size always holds, so only i == size - 1 decides whether the
            // separator is skipped.
            if (i < shippingNoteInfos.size() && i == shippingNoteInfos.size() - 1) {
                buffer.append(str);
            } else {
                buffer.append(str);
                buffer.append("#$");
            }
        }
        return buffer.toString();
    }

    /**
     * Builds object-like text with a fixed key order: string values are wrapped in single quotes
     * exactly as returned, so null shows as 'null', and numbers are appended bare. Keys are
     * unquoted, so the result is not JSON and cannot be read with JSON.parse.
     */
    private String shippingNoteInfoToString(ShippingNoteInfo shippingNoteInfo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        buffer.append("alreadySendCount: ").append(shippingNoteInfo.getAlreadySendCount());
        buffer.append(", driverName: ").append("'" + shippingNoteInfo.getDriverName() + "'");
        buffer.append(", endCountrySubdivisionCode: ").append("'" + shippingNoteInfo.getEndCountrySubdivisionCode() + "'");
        buffer.append(", endLatitude: ").append(shippingNoteInfo.getEndLatitude());
        buffer.append(", endLocationText: ").append("'" + shippingNoteInfo.getEndLocationText() + "'");
        buffer.append(", endLongitude: ").append(shippingNoteInfo.getEndLongitude());
        buffer.append(", interval: ").append(shippingNoteInfo.getInterval());
        buffer.append(", sendCount: ").append(shippingNoteInfo.getSendCount());
        buffer.append(", serialNumber: ").append("'" + shippingNoteInfo.getSerialNumber() + "'");
        buffer.append(", shippingNoteNumber: ").append("'" + shippingNoteInfo.getShippingNoteNumber() + "'");
        buffer.append(", startCountrySubdivisionCode: ").append("'" + shippingNoteInfo.getStartCountrySubdivisionCode() + "'");
        buffer.append(", startLatitude: ").append(shippingNoteInfo.getStartLatitude());
        buffer.append(", startLocationText: ").append("'" + shippingNoteInfo.getStartLocationText() + "'");
        buffer.append(", startLongitude: ").append(shippingNoteInfo.getStartLongitude());
        buffer.append(", vehicleNumber: ").append("'" + shippingNoteInfo.getVehicleNumber() + "'");
        buffer.append("}");
        return buffer.toString();
    }


}
