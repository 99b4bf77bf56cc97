/*
 * Plays back recorded footage from a list of cameras with the EZUIKit player and keeps a timeline
 * bar in step with playback. onCreate reads an optional start time and machine name from the
 * Intent, builds the views and starts two service requests. One request supplies the SDK app key
 * and access token, the other the camera list. Service callbacks reach the UI through the
 * main-thread handler. The list then drives auto-play or user selection into setCurrentVideo,
 * which builds the source address and hands it to the player. The player's onPrepared callback
 * fills the timeline, applies the requested start time and starts playback.
 */
package com.teltavik.remotevideo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.teltavik.remotevideo.timeshaftbar.TimerShaftBar;
import com.teltavik.remotevideo.timeshaftbar.TimerShaftRegionItem;
import com.videogo.openapi.bean.EZRecordFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener, so onClick sees every view that registers it; the shown
 * code registers only btnBack.
 */
public class VideoPlayActivity extends Activity implements View.OnClickListener {
    private ImageView btnBack;
    private TextView playTitle;

    /**
     * 按名称查找资源ID
     */
    private FakeR fakeR;

    private TextView tvNoVideo;

    private TimerShaftBar mTimerShaftBar;

    /**
     * 视频重放组件
     */
    private EZUIPlayer videoBackPlayer;
    /**
     * 选择视频列表
     */
    VideoSourceAdapter adapterVideoSource;

    private ListView lvVideoSource;

    /**
     * 视频源列表
     */
    private List<VideoSourceModel> videoSourceArrayList = new ArrayList<VideoSourceModel>();

    //上次播放的视频索引
    private int lastVideoIndex = 0;

    //播放器是否观察到activity的生命周期，当我们从后台返回时，播放器重新startPlay
    private boolean isResumePlay = false;

    /**
     * Rebuilt on each onPrepared from the player's record files, one region per file, and handed
     * to the timeline bar.
     */
    private ArrayList<TimerShaftRegionItem> mTimeShaftItems;

    /**
     * Stays null when the Intent carries no start time, so onPrepared skips the seek and playback
     * starts wherever the player begins.
     */
    private Calendar queryStartTime;//设置回放的起始时间

    /**
     * Compared with each source's location to pick the camera that auto-play starts with.
     */
    private String machineName;

    /**
     * 异步获取视频源
     */
    public Handler handler = new Handler() {
        // This handler is created while the activity is constructed on the main thread, so these
        // branches run on the UI thread. That is why service and player callbacks post here rather
        // than touching views or showing toasts themselves. Both message types carry a Bundle in
        // msg.obj.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HoldAppConstants.HANDLE_MSG_SHOWLISTVIEW:
                    //页面已销毁时不再刷新列表
                    if (isDestroyed()) {
                        break;
                    }
                    Bundle bundle = (Bundle) msg.obj;
                    // The received list replaces the field outright, and refreshVideoList(true)
                    // then rebuilds the adapter around it and schedules auto-play.
                    videoSourceArrayList = (ArrayList<VideoSourceModel>) bundle.get("list");
                    refreshVideoList(true);
                    break;
                case HoldAppConstants.HANDLE_MSG_SHOWTOAST:
                    Bundle bundle2 = (Bundle) msg.obj;
                    String errorMsg = bundle2.getString("msg");
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fakeR = new FakeR(this);
        setContentView(fakeR.getId("layout", "activity_video_playback"));

        Intent intent = getIntent();
        // The extra must match the pattern yyyy-MM-dd HH:mm:ss. If parsing throws, queryStartTime
        // keeps the current time set by getInstance, and machineName stays null because its
        // assignment comes after the parse.
        String queryTime = intent.getStringExtra("queryStartTime");
        if (queryTime != null && !queryTime.isEmpty()) {
            //指定时间播放
            SimpleDateFormat fmtDetail = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                queryStartTime = Calendar.getInstance();
                queryStartTime.setTime(fmtDetail.parse(queryTime));
                this.machineName = intent.getStringExtra("machineName");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        initView();
    }

    /**
     * Checks if the app has permission to write to device storage If the app does not has permission
     * then the user will be prompted to grant permissions
     *
     * @param activity：the activity
     * @return ：boolean
     */
    private boolean verifyStoragePermissions(Activity activity) {
        // Counts the permissions still missing. The method returns true only when both write and
        // read access are already granted. Each missing one triggers its own request dialog, and
        // the result of that request is not awaited here.
        int markNum = 0;
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0x22
            );
            markNum++;
        } else {
            Log.e("TEST", "hold api: Granted WRITE_EXTERNAL_STORAGE");
        }

        int canReadPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (canReadPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    0x24
            );
            markNum++;
        } else {
            Log.e("TEST", "hold api: Granted READ_EXTERNAL_STORAGE");
        }

        if (markNum > 0) {
            return false;
        }

        return true;
    }

    /**
     * 初始化组件
     */
    private void initView() {
        // The project name is appended to whatever title the layout already shows. For example, a
        // title of "回放" and a project "A" become "回放-A".
        String project = (new HoldAppConstants()).getCurrentProject(getApplicationContext()).getProjectName();
        playTitle = findViewById(fakeR.getId("id", "playTitle"));
        playTitle.setText(playTitle.getText().toString().concat("-").concat(project));

        tvNoVideo = findViewById(fakeR.getId("id", "tvNoVideo"));

        btnBack = findViewById(fakeR.getId("id", "btnBack"));
        btnBack.setOnClickListener(this);

        mTimerShaftBar = findViewById(fakeR.getId("id", "timershaft_bar"));
        // Dragging the bar seeks the player to the chosen time. onTimerShaftBarDown does nothing,
        // so touching the bar without moving it has no effect on playback.
        mTimerShaftBar.setTimerShaftLayoutListener(new TimerShaftBar.TimerShaftBarListener() {
            @Override
            public void onTimerShaftBarPosChanged(Calendar position) {
                //跳转到进度条对应的时间
                videoBackPlayer.seekPlayback(position);
            }

            @Override
            public void onTimerShaftBarDown() {

            }
        });

        // 视频播放控件
        videoBackPlayer = findViewById(fakeR.getId("id", "player_ui"));
        videoBackPlayer.setLoadingView(this.initProgressBar());
        // Fixes the player's width-to-height ratio at 16:9, about 1.78.
        videoBackPlayer.setRatio((float) (16.0 / 9));

        // The list is still empty here, so this only shows tvNoVideo and hides the list until
        // HANDLE_MSG_SHOWLISTVIEW arrives.
        this.refreshVideoList(false);//加载视频列表,没有对应参数的信息
        EZUIKit.setDebug(false);//调试回放开关
        // initData registers the player callback before it starts the service requests, so every
        // later player event has a listener. setSurfaceSize runs last, once the player view is
        // already set up.
        this.initData();
        this.setSurfaceSize();
    }

    /**
     * 所有点击事件回调
     */
    @Override
    public void onClick(View view) {
        // IDs are resolved by name through FakeR at each click, so a layout without a "btnBack" id
        // never matches and the click is ignored.
        if (view.getId() == fakeR.getId("id", "btnBack")) {
            finish();
        }
    }

    /**
     * 初始化应用信息
     */
    private void initData() {
        //初始播放器回调
        videoBackPlayer.setCallBack(new EZUIPlayer.EZUIPlayerCallBack() {
            @Override
            public void onPlaySuccess() {
                System.out.println("onPlaySuccess");
                //播放成功后初始页面时间
                mTimerShaftBar.setRefereshPlayTimeWithPlayer();
            }

            @Override
            public void onPlayFail(EZUIError ezError) {
                //提示播放失败信息；
                String errorMsg = ezError.getErrorString();
                // Only this first code is compared case-sensitively; every later code uses
                // equalsIgnoreCase. A code not listed here is shown as the raw error string from
                // the SDK.
                if (ezError.getErrorString().equals("UE001")) {
                    errorMsg = "AccessToken异常或失效";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE002")) {
                    errorMsg = "appkey和AccessToken不匹配";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE004")) {
                    errorMsg = "通道不存在，摄像头参数错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE005")) {
                    errorMsg = "设备不存在，摄像头参数错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE006")) {
                    errorMsg = "播放参数错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE007")) {
                    errorMsg = "播放地址错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE101")) {
                    errorMsg = "设备连接数过大";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE102")) {
                    errorMsg = "摄像头不在线，请检查WIFI网络是否开启";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE103")) {
                    errorMsg = "播放失败，连接摄像头超时";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE104")) {
                    errorMsg = "视频验证码错误";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE105")) {
                    errorMsg = "视频播放失败";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE106")) {
                    errorMsg = "当前账号开启了终端绑定，只允许指定设备登录操作";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE107")) {
                    errorMsg = "摄像头信息异常为空";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE108")) {
                    errorMsg = "指定的时间范围内没有找到录像";
                } else if (ezError.getErrorString().equalsIgnoreCase("UE109")) {
                    errorMsg = "超过了并发路数限制";
                }

                Bundle bundle = new Bundle();
                bundle.putString("msg",errorMsg);
                // The toast is posted through the handler so it is shown on the main thread
                // whatever thread raised the failure.
                Message msg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                handler.sendMessage(msg);
            }

            @Override
            public void onVideoSizeChange(int width, int height) {
                System.out.println("onVideoSizeChange");
            }

            // Runs after the player has loaded the current source. A null play list leaves the
            // timeline as it was, while an empty list clears it.
            @Override
            public void onPrepared() {
                //获取结果;
                ArrayList<EZRecordFile> playList = (ArrayList<EZRecordFile>) videoBackPlayer.getPlayList();
                //添加区域item
                if (playList != null) {
                    // The shaft items are replaced by this camera's segments; an empty list clears
                    // the bar.
                    if (playList.size() > 0) {
                        mTimeShaftItems = new ArrayList<>();
                        for (int i = 0; i < playList.size(); i++) {
                            TimerShaftRegionItem timeShaftItem = new TimerShaftRegionItem(playList.get(i).getStartTime(), playList.get(i).getEndTime(), playList.get(i).getRecType());
                            mTimeShaftItems.add(timeShaftItem);
                        }
                        mTimerShaftBar.setTimeShaftItems(mTimeShaftItems);
                    } else {
                        mTimerShaftBar.setTimeShaftItems(new ArrayList<>());
                    }
                }

                //视频播放的时候设置起始时间
                if (queryStartTime != null) {
                    // The seek comes before startPlay so playback opens at the time requested
                    // through the Intent. Because queryStartTime is never reset, every camera
                    // switch seeks to that same time again.
                    videoBackPlayer.seekPlayback(queryStartTime);
                }

                //预处理成功回调后播放视频
                videoBackPlayer.startPlay();
            }

            @Override
            public void onPlayTime(Calendar calendar) {
                if (calendar != null) {
                    mTimerShaftBar.setPlayCalendar(calendar);
                }
            }

            @Override
            public void onPlayFinish() {
                System.out.println("onPlayFinish");
            }
        });

        // 获取APPKey、accessToken
        VideoPlayService videoPlayService = new VideoPlayService();
        // On code 0 the result is read as a Map holding "appKeyEz" and "accessTokenEZ". The SDK is
        // initialised with the key before the token is set. Any other code shows the service
        // message as a toast.
        videoPlayService.getEzAPPInfo(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(int code, String msg, Object obj, Object extra) {
                if (code == 0) {
                    Map ezInfo = (Map) obj;
                    EZUIKit.initWithAppKey(getApplication(), ezInfo.get("appKeyEz").toString());
                    EZUIKit.setAccessToken(ezInfo.get("accessTokenEZ").toString());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);

                    Message handleMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                    handler.sendMessage(handleMsg);
                }
            }
        });

        // 获取视频源列表
        videoPlayService.getEZVideoSourceList(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(int code, String msg, Object obj, Object extra) {
                if (code == 0) {
                    if (obj != null) {
                        List<VideoSourceModel> list = (List<VideoSourceModel>) obj;

                        Bundle bundle = new Bundle();
                        // The list is cast to ArrayList to be stored as Serializable, so the
                        // service must return an ArrayList here or the cast throws.
                        bundle.putSerializable("list", (ArrayList<VideoSourceModel>) list);
                        bundle.putString("msg", msg);

                        Message handleMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWLISTVIEW, bundle);
                        handler.sendMessage(handleMsg);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);

                    Message handleMsg = handler.obtainMessage(HoldAppConstants.HANDLE_MSG_SHOWTOAST, bundle);
                    handler.sendMessage(handleMsg);
                }
            }
        });
    }

    /**
     * 刷新或加载摄像头列表
     */
    private void refreshVideoList(boolean isAutoPlay) {
        // A new adapter is built on every refresh over the current videoSourceArrayList, and the
        // list view is reset to null before the new adapter is attached. Its callback does
        // nothing, so row selection is handled only by the item-click listener below.
        adapterVideoSource = new VideoSourceAdapter(this, fakeR.getId("layout", "item_video_source"), videoSourceArrayList, new VideoSourceAdapter.Callback() {
            @Override
            public void click(View v) {
            }
        });
        lvVideoSource = findViewById(fakeR.getId("id", "lvVideo"));
        lvVideoSource.setAdapter(null);
        lvVideoSource.setAdapter(adapterVideoSource);

        lvVideoSource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playVideo(position);
            }
        });

        //是否有摄像头
        if (videoSourceArrayList != null && videoSourceArrayList.size() > 0) {
            tvNoVideo.setVisibility(View.GONE);
            lvVideoSource.setVisibility(View.VISIBLE);
            if (isAutoPlay) {
                //播放指定设备的摄像头，默认播放第1个
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int playAtIndex = 0;
                        if(machineName!=null && !machineName.isEmpty()){
                            for(int i=0;i<videoSourceArrayList.size();i++){
                                if(videoSourceArrayList.get(i).getLocation().equals(machineName)){
                                    playAtIndex = i;
                                    break;
                                }
                            }
                        }
                        playVideo(playAtIndex);
                    }
                }, 1200);
            }
        } else {
            tvNoVideo.setVisibility(View.VISIBLE);
            lvVideoSource.setVisibility(View.GONE);
        }
    }

    /**
     * 切换摄像头
     */
    private void playVideo(int position) {
        // An empty or null list is ignored. Null occurs after onDestroy, and empty occurs before
        // the list arrives.
        if (videoSourceArrayList == null || videoSourceArrayList.size() == 0) {
            return;
        }

        //先检查其他位
        for (int i = 0; i < videoSourceArrayList.size(); i++) {
            if(i!=position){
                // getChildAt counts only on-screen rows, so the adapter position is offset by the
                // first visible position. With rows 3 onward visible, position 5 maps to child 2.
                View view = lvVideoSource.getChildAt(i - lvVideoSource.getFirstVisiblePosition());
                //不在屏幕上的行没有子视图
                if (view == null) {
                    continue;
                }
                ImageView tvPause = view.findViewById(fakeR.getId("id","tv_video_pause"));
                ImageView tvPlay = view.findViewById(fakeR.getId("id","tv_video_play"));
                tvPause.setVisibility(View.VISIBLE);
                tvPlay.setVisibility(View.GONE);
            }
        }

        // The chosen row shows the play icon while every other on-screen row shows the pause icon.
        // An off-screen chosen row gets no icon change, but its source is still switched.
        View view = lvVideoSource.getChildAt(position - lvVideoSource.getFirstVisiblePosition());
        if (view != null) {
            ImageView tvPause = view.findViewById(fakeR.getId("id","tv_video_pause"));
            ImageView tvPlay = view.findViewById(fakeR.getId("id","tv_video_play"));
            tvPause.setVisibility(View.GONE);
            tvPlay.setVisibility(View.VISIBLE);
        }

        //设置当前播放的视频源
        this.setCurrentVideo(position);
    }

    /**
     * 设置当前播放的视频源
     */
    private void setCurrentVideo(int position) {
        //判断视频列表
        if (videoSourceArrayList == null || videoSourceArrayList.size() == 0) {
            return;
        }

        // Positions past the end are ignored, so a stale index cannot reach get().
        if (position >= videoSourceArrayList.size()) {
            return;
        }

        //提取选中视频信息
        VideoSourceModel vs = videoSourceArrayList.get(position);
        // LicValues1 is the only required field. Without it the user is asked to configure the
        // camera, and the player keeps its current source.
        if (vs.getLicValues1() == null || vs.getLicValues1().isEmpty()) {
            Toast.makeText(this, "请先设置好该摄像头的工作组参数", Toast.LENGTH_SHORT).show();
            return;
        }

        String rtspServer = "";
        if (vs.getLicValues2() != null && !vs.getLicValues2().isEmpty()) {
            rtspServer = vs.getLicValues2();
        }
        // A missing LicValues2 leaves an empty string, so the replacement below leaves the address
        // unchanged.
        rtspServer = rtspServer.trim();

        //视频源地址，在"@"前插入LicValues2
        String videoSource = (vs.getLicValues5() == null || vs.getLicValues5().isEmpty()) ? vs.getLicValues1() : vs.getLicValues5().trim();
        videoSource = videoSource.replaceAll("@", rtspServer + "@");

        Toast.makeText(this, "正在切换视频源，请稍后", Toast.LENGTH_SHORT).show();
        // Setting the URL makes the player prepare the new source. Its onPrepared callback then
        // refreshes the timeline and starts playback.
        this.videoBackPlayer.setUrl(videoSource);
        this.lastVideoIndex = position;
    }

    /**
     * 初始化加载提示界面
     */
    private View initProgressBar() {
        // The black container fills the player area, and the indeterminate progress bar is centred
        // in it. The player shows this view while loading.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.parseColor("#000000"));
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(fakeR.getId("drawable", "progress")));
        relativeLayout.addView(progressBar, layoutParams);
        return relativeLayout;
    }

    /**
     * 根据屏幕高宽计算视频播放区大小
     */
    private void setSurfaceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The surface height is 0.81 of the shorter screen side. For example, a 1080×1920 portrait
        // screen gives (int)(1080 × 0.81) = 874. The width argument is always 0.
        if (dm.widthPixels > dm.heightPixels) {
            videoBackPlayer.setSurfaceSize(0, (int) (dm.heightPixels * 0.81));
        } else {
            videoBackPlayer.setSurfaceSize(0, (int) (dm.widthPixels * 0.81));
        }
    }

    /**
     * 生命周期，监听当前播放状态，页面返回时恢复播放
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before restarting, so each stop leads to at most one automatic
        // restart.
        if (isResumePlay) {
            isResumePlay = false;
            videoBackPlayer.startPlay();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //返回时如果不处于停止或暂停状态则进行标记
        if (videoBackPlayer.getStatus() != EZUIPlayer.STATUS_STOP && videoBackPlayer.getStatus() != EZUIPlayer.STATUS_PAUSE) {
            isResumePlay = true;
        }

        videoBackPlayer.stopPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before its reference is dropped. A camera list that arrives after
        // this is ignored by the handler.
        videoBackPlayer.releasePlayer();
        // Clearing videoSourceArrayList makes later playVideo and setCurrentVideo calls return
        // early. A pending auto-play post would still reach lvVideoSource in playVideo, which is
        // now null.
        videoBackPlayer = null;
        btnBack = null;
        adapterVideoSource = null;
        videoSourceArrayList = null;
        lvVideoSource = null;
        tvNoVideo = null;
        mTimerShaftBar = null;
    }
}
