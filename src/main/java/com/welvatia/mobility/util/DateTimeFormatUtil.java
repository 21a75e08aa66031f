package com.welvatia.mobility.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Formats dates the way the device is set to show them.
 */
public class DateTimeFormatUtil {

    protected DateTimeFormatUtil() {
    }

    /**
     * The date in the device's date format, then the time in its 12 or 24 hour format.
     */
    public static String getDatetimeFormat(Date date, Context context) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
