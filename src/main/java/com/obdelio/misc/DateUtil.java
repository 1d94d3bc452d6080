package com.obdelio.misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Various date-related utilities.
*/
public final class DateUtil {
    /** Constructor.
    */
    private DateUtil()
    {
    }

    /** Format date as a human readable (well, as long as the English language
         is used) string.
    <p>
    For instance "2014-04-14T17:16:35Z" is formatted as:
    "Mon, 14 Apr 2014 17:16:35 +0000" (the result uses the default time zone).
    @param date a date in a string format using W3C Note "Date and Time Formats"
         syntax. <em>date</em> may also be <code>null</code>, etc.
    @return <code>date</code> if date cannot be formatted
         (which can be caused by an incoherent date value or by
         an unexpected date format, e.g. "2013-02-11T14:18:36.828+01:00").
    */
    public static String format(String date)
    {
        // A null date throws here; the catch then returns null. Any later failure returns the
        // trimmed string, not the original.
        try {
            date = date.trim();
            if(date.length() <= 0)
            {
                return date;
            }

            SimpleDateFormat sdf;
            // Only a literal trailing "Z" matches, so numeric offsets or fractional seconds make
            // parse fail.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The trailing 'Z' designates UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            sdf.setLenient(false);
            Date _date = sdf.parse(date);

            // This formatter keeps the default time zone, so "Z" prints the local offset.
            sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            return sdf.format(_date);
        } catch(Exception ex) {
            // Probably because of incorrectly formatted date.
            System.err.println(
                "Cannot format date \"" + date + "\": " + ex.getMessage());
            return date;
        }
    }
}
