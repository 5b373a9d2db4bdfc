/*
 * Moves a date to the first or last millisecond of its day, using Calendar in the JVM default time
 * zone.
 */
package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当天开始时间 00:00:00.000
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天结束时间 23:59:59.999
     */
    public static Date getDayEndTime(Date date) {
        // Ending on the last millisecond lets a less-or-equal filter keep every time of that day;
        // 18:30 on the same day still passes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
