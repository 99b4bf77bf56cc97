/*
 * Lists the cameras fetched through VideoPlayService, plays the chosen one in an EZUIPlayer, and
 * drives pan and tilt through four touch buttons and one saved preset per camera. onCreate calls
 * initView, which binds the views and the player, then calls initData. initData sets the player
 * callbacks, fetches the app key and token that initialise EZUIKit, and requests the camera list,
 * which comes back through the handler into refreshVideoList. Tapping a row calls playVideo, which
 * sets the URL and records lastSerialNo and presetIndex, and every PTZ and preset action uses
 * these. A Timer thread and the UI thread share the ptzList maps, and the timer moves a camera
 * back to its preset about a minute after its last manual move.
 */
package com.teltavik.remotevideo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ezvizuikit.open.EZUIError;
import com.ezvizuikit.open.EZUIKit;
import com.ezvizuikit.open.EZUIPlayer;
import com.teltavik.common.FakeR;
import com.teltavik.common.HoldAppConstants;
import com.teltavik.common.ResponseCallback;
import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName: RealtimePlayActivity. <br>
 * Description: 视频实时播放. <br>
 */
public class RealtimePlayActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private ImageView btnBack;
    private TextView playTitle;
    /**
     * Replaced as a whole by the handler when the fetched list arrives, and set to null in
     * onDestroy; each row's position indexes this list in playVideo.
     */
    private List<VideoSourceModel> videoSourceArrayList = new ArrayList<>();
    /**
     * One map per camera that had a non-empty licValues6 when the list was shown, with keys
     * serialno, presetIndex, hasDonePTZ and pastCounter; onTouch and the preset callbacks write to
     * these maps, and the Timer thread reads and writes them.
     */
    private List<Map> ptzList = new ArrayList<>();
    private ListView lvVideoSource;
    private VideoSourceAdapter adapterVideoSource;
    private TextView tvNoVideo, tvSavePreset;
    private LinearLayout videoLinear, mPtzControlLy, ptzControlPreset;
    private EZUIPlayer videoBackPlayer;
    /**
     * Created only when at least one camera has a preset; cancelled and cleared in onDestroy.
     */
    private Timer timer;
    private int lastVideoIndex = 0;

    private FakeR fakeR;
    /**
     * Serial number of the camera last passed to playVideo; PTZ commands, preset calls and the
     * countdown lookup in onTouch all use it.
     */
    private String lastSerialNo = "";
    /**
     * Copied from licValues6 when a camera is played and replaced by the new index after a
     * successful save; gotoPreset rejects null, empty or "0".
     */
    private String presetIndex = "";
    /**
     * Shared by the preset calls, the PTZ thread and the timer task.
     */
    private VideoPlayService videoService = new VideoPlayService();

    /**
     * Set in onStop when the player was neither stopped nor paused, and consumed once in onResume.
     */
    private boolean isResumePlay = false;


    /**
     * Created on the main thread with the activity, so messages sent from service callbacks or the
     * Timer thread are handled on the UI thread. What HANDLE_MSG_SHOWLISTVIEW carries: a Bundle
     * whose "list" is the camera list, which replaces videoSourceArrayList and rebuilds the list
     * view. What HANDLE_MSG_SHOWTOAST carries: a Bundle whose "msg" is shown as a long toast.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message sent by the callbacks below uses one of these two codes, with a Bundle
            // as obj.
            switch (msg.what) {
                case HoldAppConstants.HANDLE_MSG_SHOWLISTVIEW:
                    //页面已销毁时不再刷新列表
                    if (isDestroyed()) {
                        break;
                    }
                    // onDestroy nulls tvNoVideo and the list view, which refreshVideoList would
                    // use, so the check above must run before this point.
                    Bundle list = (Bundle) msg.obj;
                    // The list is the ArrayList that initData stores with putSerializable; the
                    // "msg" in the same Bundle is not read for this message.
                    videoSourceArrayList = (ArrayList<VideoSourceModel>) list.get("list");
                    refreshVideoList();
                    break;
                case HoldAppConstants.HANDLE_MSG_SHOWTOAST:
                    Bundle message = (Bundle) msg.obj;
                    // The application context is used, so the toast does not hold on to this
                    // activity.
                    Toast.makeText(getApplicationContext(), message.getString("msg"), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fakeR = new FakeR(this);
        // FakeR resolves resource ids by type and name at run time; the layout must be set before
        // initView, because each findViewById depends on it.
        setContentView(fakeR.getId("layout", "activity_video_realtime"));
        initView();
    }


    //获取存储和读取权限
    private boolean verifyStoragePermissions(Activity activity) {
        // Counts the permissions not yet granted and requests each missing one separately, under
        // its own request code. It returns true only when both are already granted. For example,
        // write granted and read missing gives flag 1 and a result of false. The request is
        // asynchronous, so false means a prompt was started, not that the user refused.
        int flag = 0;

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34);
            flag++;
        } else {
            Log.e("TEST", "hold api: Granted WRITE_EXTERNAL_STORAGE");
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 36);
            flag++;
        } else {
            Log.e("TEST", "hold api: Granted READ_EXTERNAL_STORAGE");
        }


        return flag > 0 ? false : true;
    }

    private void initView() {
        //获取当前工程的名称
        HoldAppConstants constants = new HoldAppConstants();
        // The project name comes from the current project that HoldAppConstants returns for the
        // application context.
        String projectName = constants.getCurrentProject(this.getApplicationContext()).getProjectName();

        playTitle = findViewById(fakeR.getId("id", "playTitle"));
        // Appends a dash and the project name to the title already in the layout, so a layout
        // title T and project P show as "T-P".
        playTitle.setText(playTitle.getText().toString().concat("-").concat(projectName));
        videoLinear = findViewById(fakeR.getId("id", "videoLinear"));
        tvNoVideo = findViewById(fakeR.getId("id", "tvNoVideo"));
        btnBack = findViewById(fakeR.getId("id", "btnBack"));
        btnBack.setOnClickListener(this);

        mPtzControlLy = findViewById(fakeR.getId("id", "ptz_control_ly"));
        ImageButton ptzTop = findViewById(fakeR.getId("id", "ptz_top_btn"));
        // The direction buttons take touch events rather than clicks, because onTouch needs both
        // the press (start move) and the release (stop move).
        ptzTop.setOnTouchListener(this);
        ImageButton ptzBottom = findViewById(fakeR.getId("id", "ptz_bottom_btn"));
        ptzBottom.setOnTouchListener(this);
        ImageButton ptzLeft = findViewById(fakeR.getId("id", "ptz_left_btn"));
        ptzLeft.setOnTouchListener(this);
        ImageButton ptzRight = findViewById(fakeR.getId("id", "ptz_right_btn"));
        ptzRight.setOnTouchListener(this);

        ptzControlPreset = findViewById(fakeR.getId("id", "ptz_control_preset"));
        tvSavePreset = findViewById(fakeR.getId("id", "savePreset"));
        // Both preset labels go to onClick, which tells them apart by their resolved ids.
        tvSavePreset.setOnClickListener(this);
        TextView gotoPreset = findViewById(fakeR.getId("id", "gotoPreset"));
        gotoPreset.setOnClickListener(this);

        // Sets up the adapter and row click listener with the still-empty list; the same method
        // runs again when the fetched list arrives through the handler.
        refreshVideoList();

        // The player must be bound before initData, which registers its callback, and before
        // setSurfaceSize.
        videoBackPlayer = findViewById(fakeR.getId("id", "player_ui"));
        //1.初始化播放加载组件
        videoBackPlayer.setLoadingView(initProgressBar());
        //2.控制显示比例 16/9
        videoBackPlayer.setRatio(1.7777778F);
        // SDK debug logging is turned off before the SDK is initialised inside initData.
        EZUIKit.setDebug(false);
        initData();
        setSurfaceSize();
    }

    /**
     * 点击响应函数
     */
    @Override
    public void onClick(View v) {
        // The ids are resolved through FakeR at run time rather than being compile-time constants,
        // so an if chain is used instead of a switch.
        if (v.getId() == fakeR.getId("id", "btnBack")) {
            finish();
        } else if (v.getId() == fakeR.getId("id", "savePreset")) {
            // A two-step chain: first add a preset on the device, then store the returned index.
            // The stored index goes to the camera's licValues6 and to presetIndex. Each step
            // reports its msg through HANDLE_MSG_SHOWTOAST, whether it succeeds or fails.
            videoService.addPresetPositionEZ(lastSerialNo, new ResponseCallback() {
                @Override
                public void onResponse(int code, String msg, Object data, Object extra) {
                    // On success the new preset index comes back in data as a String and becomes
                    // presetIndex before the save call uses it.
                    if (code == 0) {
                        presetIndex = (String) data;
                        videoService.savePresetPositionForEZ(lastSerialNo, presetIndex, RealtimePlayActivity.this, new ResponseCallback() {
                            @Override
                            public void onResponse(int code, String msg, Object data, Object extra) {
                                if (code == 0) {
                                    // Updating the model means a later playVideo on this camera
                                    // reloads the new preset index from licValues6.
                                    for (VideoSourceModel v : videoSourceArrayList) {
                                        if (v.getSerialno().equals(lastSerialNo)) {
                                            v.setLicValues6(presetIndex);
                                            break;
                                        }
                                    }
                                    // Resetting the countdown stops the timer from returning the
                                    // camera after the save. Only a camera that already had a map
                                    // when the list was shown is found here.
                                    for (Map map : ptzList) {
                                        if (((String) map.get("serialno")).equals(lastSerialNo)) {
                                            map.put("presetIndex", presetIndex);
                                            map.put("pastCounter", 0);
                                            map.put("hasDonePTZ", false);
                                            break;
                                        }
                                    }
                                }
                                // The toast is sent whether the save succeeded or not, carrying
                                // the service's message.
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", msg);
                                Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                                handler.sendMessage(resultMsg);
                            }
                        });
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", msg);
                        Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                        handler.sendMessage(resultMsg);
                    }
                }
            });
        } else if (v.getId() == fakeR.getId("id", "gotoPreset")) {
            // A preset must have been saved or loaded before a move is attempted; "0" is treated
            // the same as no preset.
            if (presetIndex == null || presetIndex.isEmpty() || "0".equals(presetIndex)) {
                Toast.makeText(this, "请先收藏", Toast.LENGTH_SHORT).show();
                return;
            }
            videoService.moveToPresetPositionEZ(lastSerialNo, presetIndex, new ResponseCallback() {
                @Override
                public void onResponse(int code, String msg, Object data, Object extra) {
                    // Runs whatever code the move returns, so a manual move to the preset always
                    // cancels any automatic return pending for this camera.
                    for (Map map : ptzList) {
                        if (((String) map.get("serialno")).equals(lastSerialNo)) {
                            map.put("pastCounter", 0);
                            map.put("hasDonePTZ", false);
                            break;
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);
                    Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                    handler.sendMessage(resultMsg);
                }
            });

        }
    }

    //加载数据
    private void initData() {
        //1.初始化播放回调
        videoBackPlayer.setCallBack(new EZUIPlayer.EZUIPlayerCallBack() {
            @Override
            public void onPlaySuccess() {
                System.out.println("onPlaySuccess");
            }

            @Override
            public void onPlayFail(EZUIError ezError) {
                // Known codes are replaced by the mapped Chinese text, and any other code is shown
                // as the raw error string.
                String errorStr = ezError.getErrorString();
                if (ezError.getErrorString().equals("UE001")) {
                    errorStr = "AccessToken异常或失效";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE002")) {
                    errorStr = "appkey和AccessToken不匹配";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE004")) {
                    errorStr = "通道不存在，摄像头参数错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE005")) {
                    errorStr = "设备不存在，摄像头参数错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE006")) {
                    errorStr = "播放参数错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE007")) {
                    errorStr = "播放地址错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE101")) {
                    errorStr = "设备连接数过大";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE102")) {
                    errorStr = "摄像头不在线，请检查WIFI网络是否开启";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE103")) {
                    errorStr = "播放失败，连接摄像头超时";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE104")) {
                    errorStr = "视频验证码错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE105")) {
                    errorStr = "视频播放失败";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE106")) {
                    errorStr = "当前账号开启了终端绑定，只允许指定设备登录操作";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE107")) {
                    errorStr = "摄像头信息异常为空";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE108")) {
                    errorStr = "指定的时间范围内没有找到录像";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE109")) {
                    errorStr = "超过了并发路数限制";
                }

                // Failures reach the user through the handler, like the results of the other
                // service calls.
                Bundle bundle = new Bundle();
                bundle.putString("msg", errorStr);
                Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                handler.sendMessage(resultMsg);
            }

            @Override
            public void onPlayTime(Calendar calendar) {

            }

            @Override
            public void onVideoSizeChange(int width, int height) {
                System.out.println("onVideoSizeChange");
            }

            // playVideo only sets the URL; playback starts here once the player reports it is
            // prepared.
            @Override
            public void onPrepared() {
                //播放视频
                videoBackPlayer.startPlay();
            }

            @Override
            public void onPlayFinish() {
                System.out.println("onPlayFinish");
            }
        });


        // A local service instance, separate from the field, is used for the two requests below.
        VideoPlayService videoService = new VideoPlayService();
        videoService.getEzAPPInfo(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(int code, String msg, Object data, Object extra) {
                // On success the map must hold appKeyEz and accessTokenEZ; the app key initialises
                // EZUIKit first and the access token is set after it.
                if (code == 0) {
                    Map<String, Object> equipmentEzAppInfoMap = (Map<String, Object>) data;

                    /** 初始化OpenSDK */
                    EZUIKit.initWithAppKey(RealtimePlayActivity.this.getApplication(), equipmentEzAppInfoMap.get("appKeyEz").toString());
                    /** 设置摄像头的token */
                    EZUIKit.setAccessToken(equipmentEzAppInfoMap.get("accessTokenEZ").toString());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);
                    Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                    handler.sendMessage(resultMsg);
                }
            }
        });


        // The camera list is requested right after the app info request, using the same local
        // service.
        videoService.getEZVideoSourceList(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(int code, String msg, Object data, Object extra) {
                if (code == 0) {
                    // A success with null data sends nothing, so the list on screen stays as it
                    // was.
                    if (data != null) {
                        List<VideoSourceModel> arrayList = (List<VideoSourceModel>) data;

                        //发送到handler里
                        Bundle bundle = new Bundle();
                        // putSerializable needs a Serializable type, so the List is cast to
                        // ArrayList before it is stored.
                        bundle.putSerializable("list", (ArrayList<VideoSourceModel>) arrayList);
                        bundle.putString("msg", msg);
                        Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWLISTVIEW, bundle);
                        handler.sendMessage(resultMsg);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);
                    Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                    handler.sendMessage(resultMsg);
                }
            }
        });
    }


    /**
     * 更新摄像头列表
     */
    private void refreshVideoList() {
        //初始化适配器
        adapterVideoSource = new VideoSourceAdapter(this, fakeR.getId("layout", "item_video_source"), videoSourceArrayList, new VideoSourceAdapter.Callback() {
            @Override
            public void click(View v) {

            }
        });

        lvVideoSource = findViewById(fakeR.getId("id", "lvVideo"));
        // Clearing the adapter first detaches the old one before the new adapter is set.
        lvVideoSource.setAdapter(null);
        lvVideoSource.setAdapter(adapterVideoSource);

        //绑定事件
        lvVideoSource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //复原样式
                for (int i = 0; i < videoSourceArrayList.size(); i++) {
                    if (i != position) {
                        View selectView = lvVideoSource.getChildAt(i - lvVideoSource.getFirstVisiblePosition());
                        //不在屏幕上的行没有子视图
                        if (selectView == null) {
                            continue;
                        }
                        ImageView tvVideoPause = selectView.findViewById(fakeR.getId("id", "tv_video_pause"));
                        ImageView tvVideoPlay = selectView.findViewById(fakeR.getId("id", "tv_video_play"));
                        tvVideoPause.setVisibility(View.VISIBLE);
                        tvVideoPlay.setVisibility(View.GONE);
                    }
                }

                //当前选项样式变更
                View selectView = lvVideoSource.getChildAt(position - lvVideoSource.getFirstVisiblePosition());
                if (selectView != null) {
                    ImageView tvVideoPause = selectView.findViewById(fakeR.getId("id", "tv_video_pause"));
                    ImageView tvVideoPlay = selectView.findViewById(fakeR.getId("id", "tv_video_play"));
                    tvVideoPause.setVisibility(View.GONE);
                    tvVideoPlay.setVisibility(View.VISIBLE);
                }

                //视频调用
                playVideo(position);
            }
        });

        // The first call from initView runs with the empty initial list, so this branch shows the
        // no-video text until HANDLE_MSG_SHOWLISTVIEW arrives. PTZ controls stay hidden in both
        // branches until playVideo shows them.
        if (videoSourceArrayList == null || videoSourceArrayList.size() <= 0) {
            tvNoVideo.setVisibility(View.VISIBLE);
            videoLinear.setVisibility(View.GONE);
            mPtzControlLy.setVisibility(View.GONE);
            ptzControlPreset.setVisibility(View.GONE);
        } else {
            tvNoVideo.setVisibility(View.GONE);
            videoLinear.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = videoLinear.getLayoutParams();
            // Each call with a non-empty list adds 18 pixels to the current layout height of the
            // video area.
            layoutParams.height +=18;
            videoLinear.setLayoutParams(layoutParams);
            mPtzControlLy.setVisibility(View.GONE);
            ptzControlPreset.setVisibility(View.GONE);
            // Set to 1 when any camera has a stored preset, which decides whether the timer
            // starts.
            int flag = 0;
            for (VideoSourceModel v : videoSourceArrayList) {
                // Each camera with a preset gets an idle countdown (hasDonePTZ false, pastCounter
                // 0) until a manual move arms it.
                if (v.getLicValues6() != null && !v.getLicValues6().isEmpty()) {
                    flag = 1;
                    Map tempMap = new HashMap();
                    tempMap.put("serialno", v.getSerialno());
                    tempMap.put("presetIndex", v.getLicValues6());
                    tempMap.put("hasDonePTZ", false);
                    tempMap.put("pastCounter", 0);
                    ptzList.add(tempMap);
                }
            }
            // The timer first runs 5 seconds after this point and then every 5 seconds on its own
            // thread.
            if (flag == 1) {
                timer = new Timer();
                // Each tick counts down only the armed maps. From the value 12 set in onTouch, the
                // ticks leave 11, 10, and so on down to 1, and the twelfth tick reaches 0. At that
                // point the map is disarmed and the camera is sent back to its preset, about 60
                // seconds after the release.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            for (Map map : ptzList) {
                                // Maps not armed by a manual move are skipped, so idle cameras are
                                // never moved.
                                if (!((Boolean) map.get("hasDonePTZ"))) {
                                    continue;
                                }
                                int nowPTZCounter = (int) map.get("pastCounter");
                                nowPTZCounter -= 1;
                                if (nowPTZCounter <= 0) {
                                    map.put("pastCounter", 0);
                                    map.put("hasDonePTZ", false);

                                    // The move is sent from the Timer thread; its result message
                                    // reaches the UI through the handler.
                                    videoService.moveToPresetPositionEZ((String) map.get("serialno"), (String) map.get("presetIndex"), new ResponseCallback() {
                                        @Override
                                        public void onResponse(int code, String msg, Object data, Object extra) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("msg", msg);
                                            Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                                            handler.sendMessage(resultMsg);
                                        }
                                    });

                                } else {
                                    // Stores the decremented value so the next tick continues from
                                    // it.
                                    map.put("pastCounter", nowPTZCounter);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 5 * 1000, 5 * 1000);
            }
        }
    }

    /**
     * 视频播放处理
     */
    private void playVideo(int position) {
        // Guards against an empty or cleared list and a position past its end.
        if (videoSourceArrayList == null || videoSourceArrayList.size() == 0) return;

        if (position >= videoSourceArrayList.size()) return;

        VideoSourceModel videoSourceModel = videoSourceArrayList.get(position);

        // A camera without licValues1 is not played, and the current player URL stays unchanged.
        if (videoSourceModel.getLicValues1() == null || videoSourceModel.getLicValues1().isEmpty()) {
            Toast.makeText(this, "请先设置好该摄像头的工作组参数", Toast.LENGTH_SHORT).show();
            return;
        }

        String device = videoSourceModel.getLicValues2();
        // A null or empty licValues2 becomes an empty device string; otherwise it is trimmed.
        device = (device == null || device.isEmpty()) ? "" : device.trim();

        String uri = videoSourceModel.getLicValues3();
        uri = (uri == null || uri.isEmpty()) ? "" : uri.trim();
        // Inserts the device string before every "@" in the address: with the address "a@b" and
        // the device "X", the URL becomes "aX@b".
        uri = uri.replaceAll("@", device.concat("@"));
        Toast.makeText(this, "正在切换摄像头，请稍后", Toast.LENGTH_SHORT).show();

        // Only sets the URL; playback begins in onPrepared.
        videoBackPlayer.setUrl(uri);
        lastVideoIndex = position;
        // Later PTZ and preset actions target this camera through lastSerialNo and presetIndex.
        lastSerialNo = videoSourceModel.getSerialno();
        presetIndex = videoSourceModel.getLicValues6();


        // The PTZ and preset controls appear only after a camera has been chosen; refreshVideoList
        // hides them again.
        mPtzControlLy.setVisibility(View.VISIBLE);
        ptzControlPreset.setVisibility(View.VISIBLE);
    }


    /**
     * 初始化播放加载组件
     */
    private View initProgressBar() {
        // Builds the loading view the player shows: a full-size black background with a progress
        // bar centred in it.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.parseColor("#000000"));
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeParams);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ProgressBar progressBar = new ProgressBar(RealtimePlayActivity.this);
        // The spinner drawable is looked up by name through FakeR.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(fakeR.getId("drawable", "progress")));
        relativeLayout.addView(progressBar, layoutParams);
        return relativeLayout;
    }


    /**
     * 设置Surface大小控制显示时横屏还是竖屏
     */
    private void setSurfaceSize() {
        // Sizes the surface from the shorter screen side times 0.81, passing 0 as the first
        // argument. A 1080 by 1920 portrait screen gives (int)(1080 * 0.81) = 874; the same screen
        // in landscape uses the height of 1080 and gives the same 874.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width > height) {
            videoBackPlayer.setSurfaceSize(0, (int) (height * 0.81));
        } else {
            videoBackPlayer.setSurfaceSize(0, (int) (width * 0.81));
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback only when onStop found the player in a state other than stopped or
        // paused, and clears the flag so the restart happens once.
        if (isResumePlay) {
            isResumePlay = false;
            videoBackPlayer.startPlay();
        }
    }


    /**
     * onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        // STATUS_STOP and STATUS_PAUSE are the only statuses that skip the resume flag. Any other
        // status makes onResume call startPlay again.
        if (videoBackPlayer.getStatus() != EZUIPlayer.STATUS_STOP && videoBackPlayer.getStatus() != EZUIPlayer.STATUS_PAUSE) {
            isResumePlay = true;
        }
        // The player is stopped on every onStop; only the flag above decides whether it restarts.
        videoBackPlayer.stopPlay();
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before the timer is cancelled and the fields are cleared.
        videoBackPlayer.releasePlayer();

        if (timer != null) {
            // Cancelling stops further ticks, so no automatic preset move is sent after destroy.
            timer.cancel();
            timer = null;
        }
        // Clearing these fields is what makes the handler's isDestroyed check necessary for list
        // results that arrive late.
        videoBackPlayer = null;
        btnBack = null;
        adapterVideoSource = null;
        videoSourceArrayList = null;
        lvVideoSource = null;
        tvNoVideo = null;
    }

    /**
     * Sends one PTZ command on a new thread so the touch handler returns at once. Only failures
     * (code not 0) are shown to the user, as HANDLE_MSG_SHOWTOAST.
     */
    private void ptzOption(String serialno, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action) {
        // 控制PTZ
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // serialno, command and action are captured from the method parameters, so
                    // each thread sends exactly the values given to this call.
                    videoService.doPtzCmd(serialno, command, action, new ResponseCallback() {
                        @Override
                        public void onResponse(int code, String msg, Object data, Object extra) {
                            if (code != 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", msg);
                                Message resultMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                                handler.sendMessage(resultMsg);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // On press, the button's direction is sent with a START action; on release, the same
        // direction is sent with a STOP action. Other event types do nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下
                if (v.getId() == fakeR.getId("id", "ptz_top_btn")) {
                    // 向上
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTART);
                } else if (v.getId() == fakeR.getId("id", "ptz_bottom_btn")) {
                    // 向下
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTART);
                } else if (v.getId() == fakeR.getId("id", "ptz_left_btn")) {
                    // 向左
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTART);
                } else if (v.getId() == fakeR.getId("id", "ptz_right_btn")) {
                    // 向右
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTART);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 抬起
                if (v.getId() == fakeR.getId("id", "ptz_top_btn")) {
                    // 向上
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTOP);
                } else if (v.getId() == fakeR.getId("id", "ptz_bottom_btn")) {
                    // 向下
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTOP);
                } else if (v.getId() == fakeR.getId("id", "ptz_left_btn")) {
                    // 向左
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTOP);

                } else if (v.getId() == fakeR.getId("id", "ptz_right_btn")) {
                    // 向右
                    ptzOption(lastSerialNo, EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTOP);
                }

                // A release arms the current camera's countdown at 12 timer ticks of 5 seconds,
                // after which the timer moves it back to its preset; only cameras with a map in
                // ptzList are armed.
                for (Map map : ptzList) {
                    if (((String) map.get("serialno")).equals(lastSerialNo)) {
                        map.put("pastCounter", 12);//启动倒计时1分钟
                        map.put("hasDonePTZ", true);
                        break;
                    }
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the button still runs its own touch
        // handling, such as the pressed state.
        return false;
    }
}
