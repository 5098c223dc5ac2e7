/*
 * Measures the time between two date strings, parsed with the shared UTC format, and returns it
 * lengthened by thirty days as an ISO 8601 duration string.
 */
package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;

public abstract class DurationUtils {
    public static String formatDurationBetween(final String end, final String start) {
        final DateFormat format = FormatUtils.utcDateFormat.get();

        // If a string fails to parse, its date stays null after the stack trace is printed, and
        // the method carries on.
        Date endDate = null;
        try {
            endDate = format.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date startDate = null;
        try {
            startDate = format.parse(start);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // With either date missing the span stays zero, so the result covers only the thirty extra
        // days.
        long retentionDur = 0 ;
        if (endDate != null && startDate != null) {
            retentionDur = endDate.getTime() - startDate.getTime();
        }

        // duration between start and end dates + additional 30 days
        return DurationFormatUtils.formatDurationISO(retentionDur + TimeUnit.DAYS.toMillis(30));
    }
}
