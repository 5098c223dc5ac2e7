// Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric lacks:
// holds the calendars, events, reminders and attendees rows it is given, as TableProvider does.
// Registered on the Robolectric host by a test.
package standin;

/**
 * Accepts any columns, unlike the phone's calendar provider, which checks required event columns.
 */
public class CalendarProvider extends TableProvider {
}
