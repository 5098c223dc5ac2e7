package unnamed;

import net.fortuna.ical4j.model.Calendar;

/**
 * Holds an ical4j calendar with its account and display name. Fields are set only through the
 * package-private constructor.
 */
public class CalendarInfo {
    private Calendar calendar;
    private String accountName;

    private String calendarName;

    CalendarInfo(Calendar calendar, String accountName, String displayName) {
        this.calendar = calendar;
        this.accountName = accountName;
        this.calendarName = displayName;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCalendarName() {
        return calendarName;
    }
}
