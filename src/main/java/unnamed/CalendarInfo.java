package unnamed;

import net.fortuna.ical4j.model.Calendar;

/**
 * Holds an ical4j calendar with its calendar id and display name. Fields are set only through the
 * package-private constructor.
 */
public class CalendarInfo {
    private Calendar calendar;
    private String calendarId;

    private String calendarName;

    CalendarInfo(Calendar calendar, String calendarId, String displayName) {
        this.calendar = calendar;
        this.calendarId = calendarId;
        this.calendarName = displayName;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public String getCalendarName() {
        return calendarName;
    }
}
