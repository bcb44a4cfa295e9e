/*
 * Holds an hour and a minute, taken from the current clock, from two ints or from an "H:MM"
 * string. It renders them as "H:MM" text, or as an hour*100+minute integer that DNDTime compares.
 */
package com.pellavio.notificationvoice.model.dnd;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Time{
    private static final String DELIMITER = ":";

    private int h = 0;
    private int m = 0;

    /**
     * Captures the device's current local hour (0-23) and minute.
     */
    public Time(){
        final Date currentTime = new Date();
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(currentTime);
        h = c.get(Calendar.HOUR_OF_DAY);
        m = c.get(Calendar.MINUTE);
    }

    public Time(int h, int m){
        this.h = h;
        this.m = m;
    }

    /**
     * Only a string that splits into exactly two parts is parsed, so "8" or "8:00:00" keep 0:00.
     * Non-numeric parts throw NumberFormatException.
     */
    public Time(String time) throws NumberFormatException{
        String[] split = time.split(DELIMITER);
        if(split.length == 2) {
            h = Integer.parseInt(split[0]);
            m = Integer.parseInt(split[1]);
        }
    }

    public int getHour(){
        return h;
    }

    public int getMinute(){
        return m;
    }

    @Override
    public String toString() {
        return intToStr(h, false) + DELIMITER + intToStr(m, true);
    }

    public int toInt(){
        // Joins the unpadded hour to the two-digit minute, so 8:05 gives "805", which parses to
        // 805.
        return Integer.parseInt(intToStr(h, false) + intToStr(m, true));
    }

    /**
     * Only minutes are padded to two digits, so the hour 8 stays "8".
     */
    private String intToStr(int number, boolean minutes){
        String str = Integer.toString(number);
        if(minutes && str.length() < 2) str = "0" + str;
        return str;
    }
}
