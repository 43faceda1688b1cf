/*
 * Stand-in for the foundation library's DateUtils.
 */
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Today at 00:00:00.000.
     */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The same day of the month n months on; a day the month lacks runs on into the next month, so
     * January 31 plus one month is March 3 (March 2 in a leap year).
     */
    public static Date getNextMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + months);
        return calendar.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
