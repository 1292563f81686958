/*
 * Time helpers for the card reader. One path reads a daytime text line from a fixed time server
 * over a plain socket and turns it into a local calendar. isMegaplanTimeCorect compares that
 * result with the device clock. The other helpers read the default time zone's offset, rebuild a
 * day at a given local time, and test whether a yyyyMMdd date has passed. Every method is static
 * and shares only the constants and the log tag.
 */
package com.fenvidex.businesscardreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils {

    /**
     * Port 13 is the standard daytime service, which answers with one human-readable time line and
     * then closes.
     */
    public static final int ATOMICTIME_PORT = 13;
    public static final String ATOMICTIME_SERVER = "129.6.15.30";
    private static String LOG_TAG = "DateUtils";

    /**
     * Gets the default zone's offset from UTC at the current instant, DST included, in
     * milliseconds; a zone at UTC+3 with no DST gives 10800000.
     */
    public static int getMilisecOffsetTimeZone(){
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime());
        return offsetFromUtc;
    }
    /**
     * Formats utcTime as a calendar date in the default zone, then builds that same date at
     * offsetHour:offsetMinut:offsetSec local time and returns its epoch millis; with offsetHour 9
     * and the others 0, any instant on a given local day maps to 09:00 of that day.
     */
    public static long convertTrimLocaleDateToUTC(long utcTime, int offsetHour, int offsetMinut, int offsetSec){
        GregorianCalendar gc = new GregorianCalendar();
        // Clearing the calendar means no field, milliseconds included, keeps the current time
        // before set() below.
        gc.clear();

        // Get the Date associated with above time in default time-zon
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String s = sdf.format(utcTime);
        String[] stamp = s.split("-");
        // The month is parsed from "MM" (1 to 12), and Calendar months are 0-based, so 1 is
        // subtracted.
        gc.set(Integer.parseInt(stamp[0]), Integer.parseInt(stamp[1])-1, Integer.parseInt(stamp[2]),
                offsetHour, offsetMinut,offsetSec);
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Log.e(LOG_TAG, "sendToSalesForceCrm; dt = " + dt1.format(gc.getTimeInMillis()));
        // The offset from getMilisecOffsetTimeZone is added only for this log line; the returned
        // value does not include it.
        Log.e(LOG_TAG, "sendToSalesForceCrm; dt 2 = " + dt1.format(gc.getTimeInMillis()+DateUtils.getMilisecOffsetTimeZone()));

        return gc.getTimeInMillis();
    }
    /**
     * Returns 1 when the device clock is within 14 whole minutes of the server time, 0 when it is
     * further off, and -1 when the server cannot be read.
     */
    public static int isMegaplanTimeCorect() throws IOException {
        int bRes = -1;
        try {
            Date atomicTime = getAtomicTime().getTime();
            Date now = new Date();

            long difference = Math.abs(now.getTime() - atomicTime.getTime());
            // Integer division truncates, so 899999 ms is 14 minutes and yields 1, while 900000 ms
            // is 15 and yields 0.
            long elapsedMinutes = difference / 1000/ 60;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Log.i(LOG_TAG, "atomic time = " + sdf.format(atomicTime) + "\n" +
                                                  "now time = " + sdf.format(now) + "\n" +
                                                  " dif (min) = " + elapsedMinutes );

            bRes = elapsedMinutes > 14 ? 0 : 1;
        }catch (IOException ioe){
            Log.e(LOG_TAG, "exception : " + ioe.getMessage());
            return -1;
        }
        return bRes;
     }
    /**
     * Reads lines until one contains '*', then takes the second space-separated token as yy-MM-dd
     * and the third as HH:mm:ss, and shifts the hour into the default zone. It throws IOException
     * if the stream ends with no such line.
     */
    public static  GregorianCalendar getAtomicTime() throws IOException{
        BufferedReader reader = null;
        Socket socket = null;
            try {
                socket = new Socket(ATOMICTIME_SERVER, ATOMICTIME_PORT);
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line;
                while((line = reader.readLine()) != null){
                    final int star = line.indexOf("*");

                    if (star > -1) {
                        Log.i(LOG_TAG,"atomicTime = " + line);
                        String[] stamp = line.split(" ");
                        // The calendar starts at the current time, so any field not set below,
                        // milliseconds included, keeps its current value.
                        final GregorianCalendar calendar = new GregorianCalendar();
                        String[] date = stamp[1].split("-");
                        // The two-digit year is offset into the 2000s, so "24" becomes 2024.
                        calendar.set(Calendar.YEAR, Integer.parseInt(date[0])+2000);
                        calendar.set(Calendar.MONTH, Integer.parseInt(date[1])-1);
                        calendar.set(Calendar.DATE, Integer.parseInt(date[2]));

                        TimeZone tz = TimeZone.getDefault();
                        Date now = new Date();

                        Boolean bDST = tz.inDaylightTime(now);
                        int dstSaving = tz.getDSTSavings();
                        dstSaving = tz.inDaylightTime(now)?dstSaving:0;

                        Log.i(LOG_TAG, String.format("getRawOffset %d   getDSTSavings %d (%s) ", tz.getRawOffset(), tz.getDSTSavings(), bDST));

                        // The raw offset plus any active DST saving is cut to whole hours, so a
                        // +5:30 zone adds 5.
                        int offset = (tz.getRawOffset()+dstSaving) / (60 * 60 * 1000);

                        String[] time = stamp[2].split(":");

                        // A lenient GregorianCalendar rolls an hour of 24 or more into the next
                        // day, so 22 plus an offset of 3 becomes 01 on the following date.
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0])+offset);
                        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                        calendar.set(Calendar.SECOND, Integer.parseInt(time[2]));

                        return calendar;
                    }
                }
                // stream ended without a time stamp line
                throw new IOException("no time stamp received");
            } catch (IOException e) {
                throw e;
            }finally {
                // Both resources are closed on every exit path, whether a calendar is returned or
                // an exception propagates.
                if(reader!=null) reader.close();
                if(socket!=null) socket.close();
            }
    }
    // YYYYMMDD
    public static boolean isNowOverDate(final String strData){
        // Starts as true, so a string that fails to parse counts as already past.
        boolean res = true;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            Date dateX = format.parse(strData);
            Date now = new Date();

            // The parsed date is midnight at the start of that day in the default zone, so the
            // result turns true as soon as that day begins.
            res = (now.getTime() > dateX.getTime());
        }catch(Exception ex){
            Log.e(LOG_TAG, "isNowOverDate E: " + ex.getMessage());
        }
        return res;
    }

}
