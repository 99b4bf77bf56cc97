// Stand-in for the camera platform's player view (a renderer with its cloud service, not served by
// any registry). It renders nothing; it checks the address and the kit's key and token, gives the
// recorded segments between the address's begin and end times, and reports the play time.
package com.ezvizuikit.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.videogo.openapi.bean.EZRecordFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EZUIPlayer extends FrameLayout {
    public static final int STATUS_INIT = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_STOP = 2;
    public static final int STATUS_PLAY = 3;
    public static final int STATUS_PAUSE = 4;

    /** Recordings on the platform are kept in files of this length. */
    private static final long RECORD_FILE_MILLIS = 30 * 60 * 1000L;
    private static final String SCHEME = "ezopen://";

    public interface EZUIPlayerCallBack {
        void onPlaySuccess();

        void onPlayFail(EZUIError error);

        void onVideoSizeChange(int width, int height);

        void onPrepared();

        void onPlayTime(Calendar calendar);

        void onPlayFinish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EZUIPlayerCallBack callBack;
    private View loadingView;
    private float ratio;
    private int surfaceHeight;
    private int status = STATUS_INIT;
    private String url;
    private Calendar begin;
    private Calendar end;
    private Calendar playTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (status != STATUS_PLAY) {
                return;
            }
            playTime.add(Calendar.SECOND, 1);
            if (end != null && playTime.after(end)) {
                status = STATUS_STOP;
                if (callBack != null) {
                    callBack.onPlayFinish();
                }
                return;
            }
            if (callBack != null) {
                callBack.onPlayTime((Calendar) playTime.clone());
            }
            handler.postDelayed(this, 1000);
        }
    };

    public EZUIPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }

    public void setLoadingView(View view) {
        if (loadingView != null) {
            removeView(loadingView);
        }
        loadingView = view;
        view.setVisibility(GONE);
        addView(view);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public void setSurfaceSize(int width, int height) {
        this.surfaceHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = surfaceHeight > 0 ? surfaceHeight : ratio > 0 ? (int) (width / ratio) : 0;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCallBack(EZUIPlayerCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Every outcome of setUrl arrives before it returns: a failed check calls onPlayFail and a
     * good address calls onPrepared at once. The real player first asks the platform's service and
     * calls back later, so code that runs between setUrl and the callback is not exercised here.
     */
    public void setUrl(String url) {
        stopPlay();
        this.url = null;
        if (!EZUIKit.isReady()) {
            fail("UE001");
        } else if (url == null || !url.startsWith(SCHEME)) {
            fail("UE007");
        } else {
            this.url = url;
            begin = end = null;
            if (url.contains(".rec")) {
                begin = timeParam("begin", 0);
                end = timeParam("end", 24 * 60 * 60 * 1000L - 1000);
            }
            playTime = (Calendar) (begin != null ? begin : Calendar.getInstance()).clone();
            status = STATUS_START;
            if (loadingView != null) {
                loadingView.setVisibility(VISIBLE);
            }
            if (callBack != null) {
                callBack.onPrepared();
            }
        }
    }

    /** The address's time parameter, or the start of today plus the given offset. */
    private Calendar timeParam(String name, long offsetOfToday) {
        Calendar c = Calendar.getInstance();
        int at = url.indexOf(name + "=");
        if (at >= 0) {
            String value = url.substring(at + name.length() + 1).split("&")[0];
            try {
                c.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(value));
                return c;
            } catch (ParseException e) {
                // not a time: the day's default below
            }
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.setTimeInMillis(c.getTimeInMillis() + offsetOfToday);
        return c;
    }

    private void fail(String code) {
        status = STATUS_STOP;
        if (callBack != null) {
            callBack.onPlayFail(new EZUIError(code));
        }
    }

    /**
     * The segments are made up here, back to back in half-hour steps of type 1 from begin to end,
     * while the real player lists what the platform actually recorded, gaps included; begin 10:00
     * and end 11:15 give 10:00–10:30, 10:30–11:00 and 11:00–11:15.
     */
    public List<EZRecordFile> getPlayList() {
        if (url == null || begin == null) {
            return null;
        }
        ArrayList<EZRecordFile> files = new ArrayList<>();
        for (long t = begin.getTimeInMillis(); t < end.getTimeInMillis(); t += RECORD_FILE_MILLIS) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(t);
            Calendar stop = Calendar.getInstance();
            stop.setTimeInMillis(Math.min(t + RECORD_FILE_MILLIS, end.getTimeInMillis()));
            files.add(new EZRecordFile(start, stop, 1));
        }
        return files;
    }

    public void startPlay() {
        if (url == null || status == STATUS_PLAY) {
            return;
        }
        status = STATUS_PLAY;
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        if (callBack != null) {
            callBack.onPlaySuccess();
            callBack.onPlayTime((Calendar) playTime.clone());
        }
        handler.postDelayed(tick, 1000);
    }

    public void seekPlayback(Calendar calendar) {
        if (url == null || calendar == null) {
            return;
        }
        playTime = (Calendar) calendar.clone();
        if (status == STATUS_PLAY && callBack != null) {
            // the stream starts again at the new time
            callBack.onPlaySuccess();
            callBack.onPlayTime((Calendar) playTime.clone());
        }
    }

    public void stopPlay() {
        handler.removeCallbacks(tick);
        if (status != STATUS_INIT) {
            status = STATUS_STOP;
        }
    }

    public void releasePlayer() {
        stopPlay();
        callBack = null;
        url = null;
    }

    public int getStatus() {
        return status;
    }

    /** The address that is playing or prepared, for a look at what the screen shows. */
    public String getUrl() {
        return url;
    }

    /** The time that is playing, for a look at what the screen shows. */
    public Calendar getPlayTime() {
        return playTime == null ? null : (Calendar) playTime.clone();
    }
}
