/*
 * Draws a two-hour window centred on position: recorded items as rectangles over the lower two
 * thirds, ten-minute ticks with an HH:mm label every third tick, and a fixed marker at the centre.
 * The player pushes its time through setPlayCalendar. A touch-down stops that following and tells
 * the listener, moves shift position, and the release reports a copy of it. xOf maps any time to a
 * pixel through millisPerPixel, so all drawing scales with the view width.
 */
package com.teltavik.remotevideo.timeshaftbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Time bar of the recorded playback: a time scale around the current position, the recorded
 * segments on it and the position line in the middle. Dragging moves the time under the line;
 * the release reports that time. While dragged it stops following the player until
 * setRefereshPlayTimeWithPlayer is called.
 */
public class TimerShaftBar extends View {
    /** The time span that the bar's width shows. */
    private static final long VISIBLE_MILLIS = 2 * 60 * 60 * 1000L;
    /**
     * One tick every ten minutes; the label test in onDraw uses three of these, thirty minutes.
     */
    private static final long TICK_MILLIS = 10 * 60 * 1000L;

    public interface TimerShaftBarListener {
        void onTimerShaftBarPosChanged(Calendar position);

        void onTimerShaftBarDown();
    }

    private TimerShaftBarListener listener;
    /**
     * A private copy, so later changes to the caller's list do not reach the bar without another
     * setTimeShaftItems.
     */
    private ArrayList<TimerShaftRegionItem> items = new ArrayList<>();
    /**
     * Changed in place while dragging. It is cloned when taken from the player and when reported,
     * so no caller shares it.
     */
    private Calendar position = Calendar.getInstance();
    /**
     * Cleared on touch-down and set again only by setRefereshPlayTimeWithPlayer. While false,
     * setPlayCalendar is ignored.
     */
    private boolean followPlayer = true;
    private float lastX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat labelFormat = new SimpleDateFormat("HH:mm");

    public TimerShaftBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimerShaftLayoutListener(TimerShaftBarListener listener) {
        this.listener = listener;
    }

    public void setTimeShaftItems(ArrayList<TimerShaftRegionItem> items) {
        this.items = items == null ? new ArrayList<TimerShaftRegionItem>() : new ArrayList<>(items);
        invalidate();
    }

    public void setPlayCalendar(Calendar calendar) {
        if (followPlayer) {
            position = (Calendar) calendar.clone();
            invalidate();
        }
    }

    public void setRefereshPlayTimeWithPlayer() {
        followPlayer = true;
    }

    private float millisPerPixel() {
        // For a 1200-pixel-wide view: 7,200,000 / 1200 = 6000 ms per pixel. Before layout, the
        // width counts as 1.
        return (float) VISIBLE_MILLIS / Math.max(1, getWidth());
    }

    private float xOf(long millis) {
        // A time equal to position lands at the centre. At 6000 ms per pixel, a time one minute
        // later lands 10 pixels to the right.
        return getWidth() / 2f + (millis - position.getTimeInMillis()) / millisPerPixel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        canvas.drawColor(0xFF263238);
        paint.setColor(0xFF66BB6A);
        for (TimerShaftRegionItem item : items) {
            canvas.drawRect(xOf(item.getStartTime().getTimeInMillis()), height / 3f,
                    xOf(item.getEndTime().getTimeInMillis()), height, paint);
        }
        long half = VISIBLE_MILLIS / 2;
        // Integer division rounds the window's left edge down to a whole tick. Example: position
        // 10:47 minus one hour is 09:47, which rounds to 09:40, so the first tick lies just off
        // the left edge.
        long first = (position.getTimeInMillis() - half) / TICK_MILLIS * TICK_MILLIS;
        paint.setColor(0xFFECEFF1);
        paint.setTextSize(height / 4f);
        for (long t = first; t <= position.getTimeInMillis() + half; t += TICK_MILLIS) {
            float x = xOf(t);
            // Every third tick is counted from the epoch in milliseconds, and that tick gets the
            // taller line and a label.
            boolean label = t % (3 * TICK_MILLIS) == 0;
            canvas.drawLine(x, 0, x, label ? height / 3f : height / 6f, paint);
            if (label) {
                // DateFormat.format accepts the Long as epoch milliseconds and renders it in the
                // default time zone.
                canvas.drawText(labelFormat.format(t), x + 4, height / 3f, paint);
            }
        }
        paint.setColor(0xFFFF5252);
        canvas.drawRect(getWidth() / 2f - 2, 0, getWidth() / 2f + 2, height, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                followPlayer = false;
                lastX = event.getX();
                if (listener != null) {
                    listener.onTimerShaftBarDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging right moves position earlier. Example: 100 pixels at 6000 ms per pixel
                // takes 600,000 ms, ten minutes, off position. ACTION_UP applies its last bit of
                // movement before reporting.
                position.setTimeInMillis(position.getTimeInMillis() - (long) ((event.getX() - lastX) * millisPerPixel()));
                lastX = event.getX();
                invalidate();
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    // A clone, so the listener cannot change the bar's position.
                    listener.onTimerShaftBarPosChanged((Calendar) position.clone());
                }
                return true;
        }
        // Other actions, such as cancel, go to View. After a cancel, followPlayer stays false and
        // nothing is reported.
        return super.onTouchEvent(event);
    }
}
