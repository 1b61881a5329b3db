/*
 * Represents a daily time window, built from two "HH:mm" strings or two Calendars, and rejects
 * windows where the end is less than 30 minutes after the start. toString prints it back as
 * "HH:mm-HH:mm".
 */
package nu.bi.binuproxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeRange {
    public final Calendar start;
    public final Calendar end;

    public TimeRange(String start, String end) throws IllegalArgumentException {
        // Uses a 24-hour format with Locale.US, so parsing does not depend on the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        try {
            // A parsed time with no date part lands on the epoch day, so both Calendars share a
            // date and only the time of day is compared; a window that crosses midnight, such as
            // 23:00-01:00, gives a negative difference and is rejected.
            startTime.setTime(dateFormat.parse(start));
            endTime.setTime(dateFormat.parse(end));
            // 30*60*1000 = 1,800,000 ms, so 09:00-09:29 is rejected and 09:00-09:30 is accepted.
            if (endTime.getTimeInMillis() - startTime.getTimeInMillis() < 30*60*1000) {
                throw new IllegalArgumentException("end time must be at least 30 minutes after start time");
            }
        } catch (ParseException e) {
            // A parse failure is rethrown as IllegalArgumentException, keeping the original
            // exception as its cause.
            throw new IllegalArgumentException(e);
        }
        this.start = startTime;
        this.end = endTime;
    }

    public TimeRange(Calendar start, Calendar end) throws IllegalArgumentException {
        // Here the full instants are compared, dates included, and the Calendars are stored by
        // reference.
        if (end.getTimeInMillis() - start.getTimeInMillis() < 30*60*1000) {
            throw new IllegalArgumentException("end time must be at least 30 minutes after start time");
        }
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        return dateFormat.format(start.getTime()) + "-" + dateFormat.format(end.getTime());
    }
}
