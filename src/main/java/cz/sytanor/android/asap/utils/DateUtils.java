/*
 * Static helpers that format epoch-millisecond times with shared SimpleDateFormat patterns in EXIF
 * date and time layouts.
 */
package cz.sytanor.android.asap.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    public static SimpleDateFormat EXIF_DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    public static SimpleDateFormat EXIF_GPS_DATE_FORMATTER = new SimpleDateFormat("yyyy:MM:dd");
    public static SimpleDateFormat EXIF_GPS_TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");

    private DateUtils() {
    }

    /**
     * Wraps the millisecond value in a Date and formats it in the formatter's time zone, e.g. 0
     * gives 1970:01:01 00:00:00 under UTC.
     */
    public static String toString(java.text.SimpleDateFormat formatter, long exiftimeoriginal) {
        Date date = new Date(exiftimeoriginal);
        return formatter.format(date);
    }
}
