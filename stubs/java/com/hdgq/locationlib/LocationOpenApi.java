// Stand-in for the freight location SDK and the platform behind it (neither can be had here): it
// keeps the shipping notes under way in this process and counts their reports, with no network.
package com.hdgq.locationlib;

import android.app.Application;
import android.content.Context;

import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationOpenApi {
    /** How often a note under way is to report its position. */
    static final long REPORT_INTERVAL_MILLIS = 5 * 60 * 1000L;

    private static Application application;
    private static boolean authorized;
    private static final Map<String, ShippingNoteInfo> UNDER_WAY = new LinkedHashMap<>();
    private static final Map<String, Long> STARTED_AT = new LinkedHashMap<>();

    public static synchronized void init(Application app) {
        application = app;
    }

    public static synchronized void auth(Context context, String appId, String appSecurity,
            String enterpriseSenderCode, String environment, OnResultListener listener) {
        if (application == null) {
            listener.onFailure("100001", "SDK未初始化");
        } else if (blank(appId) || blank(appSecurity) || blank(enterpriseSenderCode) || blank(environment)) {
            authorized = false;
            listener.onFailure("100002", "鉴权参数不能为空");
        } else {
            authorized = true;
            listener.onSuccess(new ArrayList<>(UNDER_WAY.values()));
        }
    }

    public static synchronized void start(Context context, String vehicleNumber, String driverName, String remark,
            ShippingNoteInfo[] notes, OnResultListener listener) {
        if (!authorized) {
            listener.onFailure("100003", "未鉴权");
            return;
        }
        if (blank(vehicleNumber) || blank(driverName) || notes == null || notes.length == 0) {
            listener.onFailure("100004", "车牌号、司机和运单不能为空");
            return;
        }
        List<ShippingNoteInfo> started = new ArrayList<>();
        for (ShippingNoteInfo note : notes) {
            note.setVehicleNumber(vehicleNumber);
            note.setDriverName(driverName);
            note.setInterval(REPORT_INTERVAL_MILLIS);
            note.setSendCount(1);
            note.setAlreadySendCount(1);
            UNDER_WAY.put(key(note), note);
            STARTED_AT.put(key(note), System.currentTimeMillis());
            started.add(note);
        }
        listener.onSuccess(started);
    }

    /**
     * Counts a report for each note under way; the notes that are not under way fail. sendCount is
     * the number of reports due since the start, alreadySendCount the number made.
     */
    public static synchronized void send(Context context, String vehicleNumber, String driverName, String remark,
            ShippingNoteInfo[] notes, OnSendResultListener listener) {
        List<ShippingNoteInfo> sent = new ArrayList<>();
        List<ShippingNoteInfo> notUnderWay = new ArrayList<>();
        for (ShippingNoteInfo note : notes) {
            ShippingNoteInfo known = UNDER_WAY.get(key(note));
            if (!authorized || known == null) {
                notUnderWay.add(note);
                continue;
            }
            long elapsed = System.currentTimeMillis() - STARTED_AT.get(key(note));
            known.setSendCount((int) (elapsed / known.getInterval()) + 1);
            known.setAlreadySendCount(known.getAlreadySendCount() + 1);
            sent.add(known);
        }
        if (notUnderWay.isEmpty()) {
            listener.onSuccess(sent);
        } else {
            listener.onFailure("100005", "运单未开始或已结束", notUnderWay);
        }
    }

    public static synchronized void stop(Context context, String vehicleNumber, String driverName, String remark,
            ShippingNoteInfo[] notes, OnResultListener listener) {
        List<ShippingNoteInfo> stopped = new ArrayList<>();
        for (ShippingNoteInfo note : notes) {
            if (!authorized || !UNDER_WAY.containsKey(key(note))) {
                listener.onFailure("100005", "运单未开始或已结束:" + note.getShippingNoteNumber());
                return;
            }
        }
        for (ShippingNoteInfo note : notes) {
            ShippingNoteInfo known = UNDER_WAY.remove(key(note));
            STARTED_AT.remove(key(note));
            note.setVehicleNumber(vehicleNumber);
            note.setDriverName(driverName);
            note.setInterval(known.getInterval());
            note.setSendCount(known.getSendCount());
            note.setAlreadySendCount(known.getAlreadySendCount() + 1);
            stopped.add(note);
        }
        listener.onSuccess(stopped);
    }

    private static String key(ShippingNoteInfo note) {
        return note.getShippingNoteNumber() + "/" + note.getSerialNumber();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
