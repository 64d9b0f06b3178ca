/*
 * Gives today's date at midnight and formats dates by a pattern, both in the JVM's default time
 * zone and locale.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

    /**
     * Today at 00:00.
     */
    public static Date getNowDate() {
        // Clearing hour, minute, second and millisecond keeps only the day, so 15:42 today becomes
        // 00:00 today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The date in the pattern; "" for null.
     */
    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat per call means no formatter state is shared between callers;
        // "yyyy-MM-dd" gives year, month and day joined by dashes.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
