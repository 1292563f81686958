/*
 * Tracks one id with a millisecond timestamp and the longest gap seen between successive setTime
 * calls for that id. Calling setId with a different id restarts the clock and clears the maximum.
 */
package com.fenvidex.businesscardreader;

import java.util.Calendar;

//para with Id and Time
public class ParaIdTime {
    private static final String LOG_TAG = "ParaIdTime";

    private int id = -1;
    private long time, maxDif = 0;

    public ParaIdTime(int id, long time) {
        this.id = id;
        this.time = time;
    }
    public void setId(int id) {
        if (this.id != id) {
            Log.d(LOG_TAG, String.format("old Id = %d; maxDif = %d", this.id, maxDif));
            time = Calendar.getInstance().getTimeInMillis();
            maxDif = 0;
            this.id = id;
        }
    }
    public int getId() {
        return id;
    }
    public long getTime() {
        return time;
    }
    public long getMaxDif() {
        // Counts the interval still running as well: with maxDif 300, time 1000 and now 1500 it
        // returns 500.
        long lastDif = (Calendar.getInstance().getTimeInMillis() - time);
        return Math.max(maxDif, lastDif);
    }
    public void setTime() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        if (curTime - time > maxDif) {
            maxDif = (curTime - time);
        }
        time = curTime;
    }
}
