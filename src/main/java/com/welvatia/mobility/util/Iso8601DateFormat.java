/*
 * A DateFormat that formats dates as yyyy-MM-ddTHH:mm:ss followed by a zone offset. It parses both
 * that form and the same text without an offset. Every call builds its formatters with a fixed
 * en-US POSIX locale, so output does not follow the device locale. The helper methods return null
 * for null or empty input and accept a trailing Z.
 */
package com.welvatia.mobility.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Iso8601DateFormat extends DateFormat {

    private static final long serialVersionUID = 7361230068623043598L;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIME_FORMAT = DATE_FORMAT + "ZZZZZ";

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        SimpleDateFormat jsonTimeFormat = new SimpleDateFormat(TIME_FORMAT, new Locale("en", "US", "POSIX"));
        return jsonTimeFormat.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {

        SimpleDateFormat jsonDateFormat = new SimpleDateFormat(DATE_FORMAT, new Locale("en", "US", "POSIX"));
        SimpleDateFormat jsonTimeFormat = new SimpleDateFormat(TIME_FORMAT, new Locale("en", "US", "POSIX"));

        // The quoted T makes the pattern 21 characters long while the text it matches is 19. So
        // exactly 19 remaining characters means there is no offset, and the offset-free format is
        // used.
        return source.length() - pos.getIndex() == DATE_FORMAT.length() - 2 ? jsonDateFormat
                .parse(source, pos) : jsonTimeFormat.parse(source, pos);
    }

    public Date dateFromIso8601String(String iso8601String) throws ParseException {
        String source = null;
        if ((iso8601String != null) && !iso8601String.isEmpty()) {
            if (iso8601String.endsWith("Z")) {
                // Java likes the date in ISO8601 to have the Z replaced with -00:00
                source = iso8601String.substring(0, iso8601String.length() - 1) + "-00:00";
            } else {
                source = iso8601String;
            }
        } else {
            // The date string is not set or empty
            return null;
        }
        // DateFormat.parse(String) throws ParseException when nothing at the start of the text
        // could be parsed.
        return parse(source);
    }

    public String iso8601StringFromDate(Date date) {
        return (date == null) ? null : format(date);
    }

}
