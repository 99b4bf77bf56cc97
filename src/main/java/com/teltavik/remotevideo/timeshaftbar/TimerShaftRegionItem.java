/*
 * Holds the start and end of one recorded segment, as drawn by TimerShaftBar, plus an integer
 * recording type that the bar does not draw. The calendars are kept by reference, so changing them
 * later moves the drawn segment.
 */
package com.teltavik.remotevideo.timeshaftbar;

import java.util.Calendar;

/**
 * One recorded segment on the time bar.
 */
public class TimerShaftRegionItem {
    private Calendar startTime;
    private Calendar endTime;
    private int recType;

    public TimerShaftRegionItem(Calendar startTime, Calendar endTime, int recType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.recType = recType;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public int getRecType() {
        return recType;
    }
}
