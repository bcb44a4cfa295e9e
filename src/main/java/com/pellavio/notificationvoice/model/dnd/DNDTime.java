/*
 * Models a do-not-disturb window as an on/off flag plus start and end Time values, and reports
 * whether the current local time falls inside it. Times come in as "H:MM" strings or as Time
 * objects. isDND turns both ends and the present moment into hour*100+minute integers before
 * comparing them.
 */
package com.pellavio.notificationvoice.model.dnd;

import java.util.Calendar;
import java.util.Date;

public class DNDTime{

    public final static String DND_FROM_DEF = "22:00";
    public final static String DND_TO_DEF = "8:00";

    private boolean enable;
    private Time timeFrom = null;
    private Time timeTo = null;

    /**
     * Parse errors from setTime leave the constructor as NumberFormatException.
     */
    public DNDTime(boolean enable, String timeFrom, String timeTo) {
        this.enable = enable;
        setTime(timeFrom, timeTo);
    }

    /**
     * Throws NumberFormatException when either part is not numeric. A string without exactly one
     * colon gives 0:00 instead.
     */
    public void setTime(String timeFrom, String timeTo) throws NumberFormatException{
        this.timeFrom = new Time(timeFrom);
        this.timeTo = new Time(timeTo);
    }

    public void setTimeFrom(Time timeFrom){
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(Time timeTo){
        this.timeTo = timeTo;
    }

    public void setTime(Time timeFrom, Time timeTo){
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString(){
        return "from: " + timeFrom.toString() + ", to:" + timeTo;
    }

    public Time getTimeFrom() {
        return timeFrom;
    }

    public Time getTimeTo() {
        return timeTo;
    }

    public boolean isDND() {
        // A disabled window, or one missing either end, never counts as do-not-disturb.
        if (!enable  || timeTo == null || timeFrom == null) return false;
        int from =  timeFrom.toInt();
        int to = timeTo.toInt();
        Date date1=new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        // Now is encoded like Time.toInt, so 21:05 becomes 2105. With the defaults, from=2200 and
        // to=800, so the wrapped branch applies: 23:30 (2330) and 7:15 (715) match, but 12:00
        // (1200) does not. Both ends are inclusive, and equal from and to match nothing.
        int nowInt = calendar.get(Calendar.HOUR_OF_DAY)*100 + calendar.get(Calendar.MINUTE);
        // the interval may wrap past midnight
        return ((to > from) && (nowInt >= from && nowInt <= to)) ||
                ((to < from) && (nowInt >= from || nowInt <= to));
    }
}
