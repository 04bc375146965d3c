package ice.net;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of HTTP headers and cookies.
 */
class Util {

    /**
     * RFC 1123, RFC 850 and the cookie form with dashes, asctime, and RFC 1123
     * with a numeric zone.
     */
    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, dd MMM yyyy HH:mm:ss Z",
    };

    /** The date, or null for null or text in none of the formats. */
    static synchronized Date parseDate(String s) {
        if (s == null)
            return null;
        s = s.trim();
        for (int i = 0; i < FORMATS.length; i++) {
            // Locale.US keeps day and month names in English whatever the default locale.
            SimpleDateFormat f = new SimpleDateFormat(FORMATS[i], Locale.US);
            // GMT applies where the text carries no zone, as in asctime.
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            // The whole text must be consumed; a partial match moves on to the next format.
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        return null;
    }
}
