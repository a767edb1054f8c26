/*
 * Formats a millisecond duration as zero-padded hours:minutes:seconds, adding milliseconds when
 * type is 1, for the countdown display and the confirmation toast.
 */
package com.example.zx.ftime;

public class TimeSliceFormat {

    public static String format(long millisUntilFinished, long type){
        //millisecond
        long delta = millisUntilFinished;
        long millisec = delta % 1000;
        String mil_str;
        if (millisec < 10)
            mil_str = "00" + millisec;
        else if (millisec < 100)
            mil_str = "0" + millisec;
        else
            mil_str = Long.toString(millisec);

        //second
        long sec = (delta / 1000) % 60;
        String sec_str;
        if (sec < 10)
            sec_str = "0" + sec;
        else
            sec_str = Long.toString(sec);

        //minute
        long min = (delta / 1000) / 60 % 60;
        String min_str;
        if (min < 10)
            min_str = "0" + min;
        else
            min_str = Long.toString(min);

        //hour
        long hour = (delta / 1000) / 60 / 60;
        // Hours do not wrap at 24 and grow past two digits; e.g. 3723045 ms gives 01:02:03, or
        // 01:02:03:045 with type 1.
        String hour_str;
        if (hour < 10)
            hour_str = "0" + hour;
        else
            hour_str = Long.toString(hour);

        String format = hour_str + ":" + min_str + ":" + sec_str;
        // type is the caller's tick interval in ms, so only millisecond accuracy (1) shows the
        // fraction.
        if(type==1){
            format+=(":"+mil_str);
        }
        return format;
    }

}
