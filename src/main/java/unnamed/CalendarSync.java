/*
 * Bridges the Android calendar provider and iCalendar data through ical4j. On export, calendar
 * rows are queried and each becomes an ical4j Calendar carrying X- properties. That Calendar is
 * filled with VEVENTs built from event rows plus attendee and reminder lookups, and can be
 * serialized without validation. On import, a parsed file's calendar is matched to, or created as,
 * a local provider calendar keyed by display name and account name, and each VEVENT and VALARM is
 * inserted as an event or reminder row. Provider access needs the Context constructor and, on API
 * 23 and up, the matching runtime calendar permission; ImportTask runs imports off the main
 * thread.
 */
package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.aldedor.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import lombok.SneakyThrows;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.DefaultCalendarParserFactory;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.DefaultTimeZoneRegistryFactory;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.DefaultDecoderFactory;
import net.fortuna.ical4j.util.DefaultEncoderFactory;
import net.fortuna.ical4j.util.MapTimeZoneCache;

public class CalendarSync {
	/**
	 * Tag for the Log.e calls made when an event's RRULE or organizer address can't be parsed;
	 * those events are still exported without that property.
	 */
	private static final String LOG_TAG = "g8";

	static {
        //Parser & builder

        // When parsing ICAL files from some sources, invalid component property values may be encountered.
        // By setting this hint to enabled, problems with invalid data will be handled appropriately (e.g. discarding the property value).
		CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
		// ical4j reads these keys when it creates its time zone cache, parser, registry and codec
		// factories. Setting them in the static initializer puts them in place before any
		// CalendarBuilder or CalendarOutputter this class creates.
		System.setProperty("net.fortuna.ical4j.timezone.cache.impl", MapTimeZoneCache.class.getName());
        System.setProperty("net.fortuna.ical4j.parser", DefaultCalendarParserFactory.class.getName());

        //Time zone
        System.setProperty("net.fortuna.ical4j.timezone.registry",DefaultTimeZoneRegistryFactory.class.getName());
        System.setProperty("net.fortuna.ical4j.factory.encoder", DefaultEncoderFactory.class.getName());
        System.setProperty("net.fortuna.ical4j.factory.decoder", DefaultDecoderFactory.class.getName());
        System.setProperty("net.fortuna.ical4j.timezone.update.enabled","true");
	}

	/**
	 * Null when the no-argument constructor is used. exportCalendar and loadAllCalendars reject
	 * that with an AppException, while the import path and the provider queries call through it
	 * directly.
	 */
	private Context context;

	/**
	 * Required for every method that reads or writes the calendar provider, since the
	 * ContentResolver, permission checks and string resources all come from this Context.
	 */
	public CalendarSync(Context context) {
		this.context = context;
	}

	/**
	 * Leaves context null, so only toBytes and parseFile can be used on such an instance.
	 */
	public CalendarSync() {
	}

	/**
	 * Called from onPostExecute: onSuccess when importFile returned normally, onFailure when it
	 * threw IOException or ParserException, which includes the missing WRITE_CALENDAR case.
	 */
	public interface ImportListener {
		void onSuccess();

		void onFailure();
	}

	/**
	 * Each call makes a new ImportTask, since an AsyncTask can be executed only once. The listener
	 * must be non-null because deliverResult calls it unconditionally.
	 */
	public void importFileAsync(ImportListener listener, String filePath) {
		ImportTask task = new ImportTask();
		task.listener = listener;
		task.execute(filePath);
	}

	/**
	 * Non-static so importInBackground can reach the enclosing instance's importFile and thus its
	 * context. doInBackground delegates to importInBackground on a worker thread, and
	 * onPostExecute delegates to deliverResult on the main thread.
	 */
	private class ImportTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Set by importFileAsync before execute, so it is in place when onPostExecute runs.
		 */
		ImportListener listener;

		/**
		 * Only the first path is used. The two checked exceptions become false after their stack
		 * trace is printed; any other exception is not caught here.
		 */
		protected Boolean importInBackground(String... filePaths) {
			try {
				importFile(new File(filePaths[0]));
			} catch (IOException | ParserException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Maps the Boolean from importInBackground to the listener: true gives onSuccess, false
		 * gives onFailure.
		 */
		protected void deliverResult(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				listener.onSuccess();
			} else {
				listener.onFailure();
			}
		}

		/**
		 * Runs on the AsyncTask worker thread, so the provider inserts done by importFile happen
		 * off the main thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return importInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			deliverResult(success);
		}
	}

	/**
	 * Serializes a calendar into iCalendar text bytes. On an IOException the stack trace is
	 * printed and the empty array from the initializer is returned, so an empty result means
	 * output did not complete.
	 */
	public byte[] toBytes(Calendar calendar) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// With validation off, the outputter writes the calendar as built, including events that
		// the add methods left without UID, SUMMARY or DTSTART because their columns were null.
		CalendarOutputter out = new CalendarOutputter();
		out.setValidating(false); // Disable validator.
		byte[] data = {};
		try {
			out.output(calendar, os);
			data = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Parses with the relaxed hints set in the static block; try-with-resources closes the stream
	 * whether building succeeds or throws.
	 */
	public Calendar parseFile(File file) throws IOException, ParserException {
		CalendarBuilder builder = new CalendarBuilder();
		try (FileInputStream in = new FileInputStream(file)) {
			return builder.build(in);
		}
	}

	/**
	 * Builds an iCalendar stream for the calendar rows at the given Uri. queryCalendarsAt reads
	 * the rows, readCalendars makes one ical4j Calendar per row, readEvents fills each, and the
	 * Calendar from the last loop pass is serialized. The returned stream is in memory, so closing
	 * it releases nothing.
	 */
	public InputStream exportCalendar(Uri uri) throws AppException {
		if (context == null) {
			throw new AppException("Context is NULL. Use constructor with context.");
		}

		// Start to read calendars
		ContentResolver c = context.getContentResolver();

		// Read all calendars
		HashSet calendarInfos = readCalendars(queryCalendarsAt(c, uri));
		// An empty set means the Uri matched no calendar rows; without this check calendar would
		// stay null when it reaches the outputter.
		if (calendarInfos.size() <= 0) {
			throw new AppException("Couldn't get calendar from Uri: " + uri);
		}

		// Read events for every calendar and set them into component list
		Calendar calendar = null;
		// readEvents adds VEVENTs to each CalendarInfo's own Calendar. calendar is overwritten on
		// each pass, so when the Uri yields several rows only the one the HashSet iterator visits
		// last is written.
		Iterator<CalendarInfo> iterator = calendarInfos.iterator();
		while (iterator.hasNext()) {
			CalendarInfo calendarInfo = iterator.next();
			readEvents(c, calendarInfo);
			calendar = calendarInfo.getCalendar();
		}

		// Export calendar to outputStream
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		CalendarOutputter out = new CalendarOutputter();
		out.setValidating(false); // Disable validator.
		try {
			out.output(calendar, os);
			// The bytes are copied into a ByteArrayInputStream, so closing os in the finally block
			// does not affect the returned stream.
			return new ByteArrayInputStream(os.toByteArray());
		} catch (IOException e) {
			throw new AppException("Couldn't read data from calendar object", e);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SneakyThrows
	public HashSet loadAllCalendars() {
		if (context == null) {
			throw new AppException("Context is NULL. Use constructor with context.");
		}

		// Start to read calendars
		ContentResolver c = context.getContentResolver();

		// Read all calendars
		HashSet calendars = readCalendars(queryCalendars(c));

		// Read events for every calendar and set them into component list
		Iterator<CalendarInfo> iterator = calendars.iterator();
		while (iterator.hasNext()) {
			CalendarInfo calendarInfo = iterator.next();
			readEvents(c, calendarInfo);
		}

		return calendars;
	}

	/**
	 * Queries all calendar rows sorted by _ID. readCalendars looks up each column by name, so any
	 * column it reads must stay in this projection.
	 */
	private Cursor queryCalendars(ContentResolver contentResolver) throws AppException {
		String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR,
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.VISIBLE,
				CalendarContract.Calendars.SYNC_EVENTS, CalendarContract.Calendars.CALENDAR_LOCATION,
				CalendarContract.Calendars.CALENDAR_TIME_ZONE, CalendarContract.Calendars.OWNER_ACCOUNT,
				CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE,
				CalendarContract.Calendars.CAN_PARTIALLY_UPDATE,
				CalendarContract.Calendars.MAX_REMINDERS, CalendarContract.Calendars.ALLOWED_REMINDERS,
				CalendarContract.Calendars.DELETED};

		Cursor cursor = null;
		// On API 23+ READ_CALENDAR is a runtime permission. Without this check the query would fail with a
		// SecurityException instead of an AppException.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			throw new AppException("Keepit doesn't have permission to read calendars!");
		}
		cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null,
				CalendarContract.Calendars._ID);

		// A null cursor from the provider becomes an AppException, so readCalendars never receives
		// null.
		if (cursor == null) {
			throw new AppException("Couldn't query calendars");
		}
		return cursor;
	}

	/**
	 * Same projection as queryCalendars, but the caller's Uri is queried with no selection or sort
	 * order, so the rows are exactly what that Uri resolves to in the provider.
	 */
	private Cursor queryCalendarsAt(ContentResolver contentResolver, Uri uri) throws AppException {
		String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR,
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.VISIBLE,
				CalendarContract.Calendars.SYNC_EVENTS, CalendarContract.Calendars.CALENDAR_LOCATION,
				CalendarContract.Calendars.CALENDAR_TIME_ZONE, CalendarContract.Calendars.OWNER_ACCOUNT,
				CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE,
				CalendarContract.Calendars.CAN_PARTIALLY_UPDATE,
				CalendarContract.Calendars.MAX_REMINDERS, CalendarContract.Calendars.ALLOWED_REMINDERS,
				CalendarContract.Calendars.DELETED};

		Cursor cursor = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
			throw new AppException("Keepit doesn't have permission to read calendars!");
		}
		cursor = contentResolver.query(uri, projection, null, null, null);

		if (cursor == null) {
			throw new AppException("Couldn't query calendars");
		}
		return cursor;
	}

	/**
	 * Turns each calendar row into a CalendarInfo holding a new ical4j Calendar, the row's _ID and
	 * its display name; queryEvents later uses the _ID as the CALENDAR_ID filter. The cursor is
	 * closed here, so callers must not reuse it. An empty cursor yields an empty set.
	 */
	private HashSet readCalendars(Cursor calendarsCursor) {
		HashSet calendarsInfo = new HashSet();
		while (calendarsCursor.moveToNext() && calendarsCursor.getCount() > 0) {
			// Every exported calendar starts with PRODID, VERSION 2.0 and CALSCALE GREGORIAN,
			// ahead of the X- properties taken from the row.
			Calendar calendar = new Calendar();
			calendar.getProperties().add(new ProdId("-//Keepit A/S//Android//EN"));
			calendar.getProperties().add(Version.VERSION_2_0);
			calendar.getProperties().add(CalScale.GREGORIAN);

			//Get values from calendarsCursor
			String calendarID = calendarsCursor.getString(calendarsCursor
					.getColumnIndex(CalendarContract.Calendars._ID));
			String calendarName = calendarsCursor.getString(calendarsCursor
					.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));

			//Calendar properties
			calendar.getProperties().add(new XProperty("X-WR-CALNAME", calendarName));
			// Of these X- properties, the import side reads back only X-WR-CALNAME, X-WR-TIMEZONE,
			// X-ANDROID-ACCOUNT-NAME, X-ANDROID-CALCOLOR and X-ANDROID-OWNER-ACCOUNT. Each value
			// is read as a string, so the integer color comes out as its decimal text.
			calendar.getProperties().add(
					new XProperty("X-WR-TIMEZONE", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-ACCOUNT-NAME", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME))));
			calendar.getProperties().add(new XProperty("X-ANDROID-ACCOUNT-TYPE", calendarsCursor.getString(calendarsCursor
					.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE))));
			calendar.getProperties().add(new XProperty("X-ANDROID-NAME", calendarsCursor.getString(calendarsCursor
					.getColumnIndex(CalendarContract.Calendars.NAME))));
			calendar.getProperties().add(new XProperty("X-ANDROID-CALCOLOR", calendarsCursor.getString(calendarsCursor
					.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-CALACCESS-LEVEL", calendarsCursor
							.getString(calendarsCursor
									.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-OWNER-ACCOUNT", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-CAN-ORG-RESPOND", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-CAN-MOD-TIMEZONE", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-CAN-PARTIALLY-UPDATE", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE))));
			calendar.getProperties().add(
					new XProperty("X-ANDROID-ALLOWED-REMINDERS", calendarsCursor.getString(calendarsCursor
							.getColumnIndex(CalendarContract.Calendars.ALLOWED_REMINDERS))));
			calendar.getProperties().add(new XProperty("X-ANDROID-DELETED", calendarsCursor.getString(calendarsCursor
					.getColumnIndex(CalendarContract.Calendars.DELETED))));

			calendarsInfo.add(new CalendarInfo(calendar, calendarID, calendarName));
		}
		calendarsCursor.close();

		return calendarsInfo;
	}

	/**
	 * Appends one VEVENT per event row of the calendar to calendarInfo's Calendar, then closes the
	 * events cursor. Each row also triggers one attendee query and one reminder query keyed by the
	 * event _ID, so n events cost 2n extra provider queries.
	 */
	private void readEvents(ContentResolver contentResolver, CalendarInfo calendarInfo) throws AppException {
		Cursor eventsCursor = queryEvents(contentResolver, calendarInfo.getCalendarId());

		while (eventsCursor.moveToNext() && eventsCursor.getCount() > 0) {
			VEvent vEvent = new VEvent();

			//HACK DTSTAMP is added in constructor
			Property stamp = vEvent.getProperty("DTSTAMP");
			if (stamp != null) {
				vEvent.getProperties().remove(stamp);
			}

			String eventId = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events._ID));

			//Properties without which the VEVENT will be invalid
			addSummary(vEvent, eventsCursor); // Can't add NULL
			// isAllDay must be computed before addStart, addDuration and addDtEnd, which all
			// choose between DATE and DATE-TIME values, or whole-day durations, based on it.
			boolean isAllDay = isAllDay(eventsCursor); // Can't add NULL
			addStart(vEvent, eventsCursor, isAllDay); // Can't add NULL
			// The result tells addDtEnd whether a DURATION was written. Example: a timed row with
			// DURATION null and DTEND set gets a DTEND, while one with DURATION PT1H gets only the
			// DURATION. All-day rows always get a DURATION, so they never get a DTEND.
			boolean hasDurationProperty = addDuration(vEvent, eventsCursor, isAllDay);
			addDtEnd(vEvent, eventsCursor, isAllDay, hasDurationProperty);
			addUid(vEvent, eventsCursor); // Can't add NULL

			//Properties without which the VEVENT will be corrupted
			addLocation(vEvent, eventsCursor);
			addDescription(vEvent, eventsCursor);
			addRRule(vEvent, eventsCursor);
			addOrganizer(eventId, contentResolver, eventsCursor, vEvent);
			addTransparency(vEvent, eventsCursor);

			// Reminders properties
			addReminders(eventId, contentResolver, vEvent);

			// Add VEvent
			calendarInfo.getCalendar().getComponents().add(vEvent);
		}
		eventsCursor.close();
	}

	/**
	 * Fetches all event rows of one calendar, with the id bound as a selection argument.
	 * readEvents and the add methods read columns by name, so those columns must remain in this
	 * projection.
	 */
	private Cursor queryEvents(ContentResolver contentResolver, String calendarId) throws AppException {
		String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events._SYNC_ID,
				CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
				CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
				CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DTEND,
				CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.EVENT_END_TIMEZONE,
				CalendarContract.Events.DURATION, CalendarContract.Events.AVAILABILITY,
				CalendarContract.Events.RRULE,
				CalendarContract.Events.GUESTS_CAN_MODIFY, CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS,
				CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, CalendarContract.Events.ORGANIZER};

		Cursor cursor = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			throw new AppException("Keepit doesn't have permission to read events!");
		}
		cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, projection,
				CalendarContract.Events.CALENDAR_ID + "=?", new String[]{calendarId}, null);

		if (cursor == null) {
			throw new AppException("Couldn't query calendars");
		}
		return cursor;
	}

	/**
	 * UID comes from the sync adapter's _SYNC_ID; when that column is null, the VEVENT is exported
	 * without a UID.
	 */
	private void addUid(VEvent vEvent, Cursor eventsCursor) {
		String eventUid = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events._SYNC_ID));
		if (eventUid != null) {
			vEvent.getProperties().add(new Uid(eventUid));
		}
	}

	/**
	 * A null TITLE leaves the event without SUMMARY, and insertEvent then leaves TITLE unset on
	 * import.
	 */
	private void addSummary(VEvent vEvent, Cursor eventsCursor) {
		String title = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.TITLE));
		if (title != null) {
			vEvent.getProperties().add(new Summary(title));
		}
	}

	/**
	 * Only the string "1" counts as all-day; null, "0" or any other value gives false.
	 */
	private boolean isAllDay(Cursor eventsCursor) {
		String allDay = eventsCursor.getString(
				eventsCursor.getColumnIndex(CalendarContract.Events.ALL_DAY));
		if (allDay != null && allDay.equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * DTSTART is epoch milliseconds. A timed event gets a DATE-TIME and an all-day event a DATE,
	 * which insertEvent later treats as all-day. A null column leaves the VEVENT without DTSTART.
	 */
	private void addStart(VEvent vEvent, Cursor eventsCursor, boolean allDay) {
		String dtStart = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.DTSTART));
		if (dtStart != null) {
			if (!allDay) {
				vEvent.getProperties().add(new DtStart(new DateTime(Long.parseLong(dtStart))));
			} else {
				vEvent.getProperties().add(new DtStart(new net.fortuna.ical4j.model.Date(Long.parseLong(dtStart))));
			}
		}
	}

	/**
	 * A null location column omits the property; addDescription follows the same rule.
	 */
	private void addLocation(VEvent vEvent, Cursor eventsCursor) {
		String eventLocation = eventsCursor.getString(
				eventsCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
		if (eventLocation != null) {
			vEvent.getProperties().add(new Location(eventLocation));
		}
	}

	private void addDescription(VEvent vEvent, Cursor eventsCursor) {
		String description = eventsCursor.getString(
				eventsCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
		if (description != null) {
			vEvent.getProperties().add(new Description(description));
		}
	}

	/**
	 * insertEvent maps OPAQUE back to busy and every other value to free, so a tentative row (2)
	 * re-imports as free.
	 */
	private void addTransparency(VEvent vEvent, Cursor eventsCursor) {
		String transparency = eventsCursor.getString(
				eventsCursor.getColumnIndex(CalendarContract.Events.AVAILABILITY));
		if (transparency != null) {
			Property availability;
			if (transparency.equals("0")) {
				// TRANSP:OPAQUE = busy (0 == busy on Android)
				availability = new Transp(Transp.OPAQUE.getValue());
			} else {
				// TRANSP:TRANSPARENT = free (1 == free on Android, 2 == tentative)
				availability = new Transp(Transp.TRANSPARENT.getValue());
			}
			vEvent.getProperties().add(availability);
		}
	}

	/**
	 * Returns true whenever a DURATION was added, which tells addDtEnd to skip DTEND. The
	 * provider's own DURATION text, parsed by Dur, takes priority over a value computed from the
	 * dates.
	 */
	private boolean addDuration(VEvent vEvent, Cursor eventsCursor, boolean allDay) {
		String duration = eventsCursor.getString(
				eventsCursor.getColumnIndex(CalendarContract.Events.DURATION));
		if (duration != null) {
			vEvent.getProperties().add(new Duration(new Dur(duration)));
			return true;
		} else if (allDay) {
			// An all-day row with no DURATION column gets its whole days from DTSTART to DTEND as
			// the duration, P1D when DTEND is missing, which is what the import side checks for.
			String dtStart = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.DTSTART));
			String dtEnd = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.DTEND));
			// Integer division of the millisecond span by DAY_IN_MILLIS (86400000). Example:
			// DTSTART 0 and DTEND 172800000 give 2, so DURATION P2D; a span shorter than one day
			// gives 0 days.
			int days = dtStart == null || dtEnd == null ? 1 : (int) ((Long.parseLong(dtEnd) - Long.parseLong(dtStart)) / DateUtils.DAY_IN_MILLIS);
			vEvent.getProperties().add(new Duration(new Dur(days, 0, 0, 0)));
			return true;
		}
		return false;
	}

	/**
	 * Writes DTEND only when no DURATION was added, matching insertEvent, which reads DURATION
	 * first and DTEND only when it is absent. The value follows the same DATE versus DATE-TIME
	 * choice as addStart.
	 */
	private void addDtEnd(VEvent vEvent, Cursor eventsCursor, boolean allDay, boolean hasDurationProperty) {
		String dtEnd = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.DTEND));
		if (dtEnd != null) {
			if (!hasDurationProperty) {
				if (!allDay) {
					vEvent.getProperties().add(new DtEnd(new DateTime(Long.parseLong(dtEnd))));
				} else {
					vEvent.getProperties().add(new DtEnd(new net.fortuna.ical4j.model.Date(Long.parseLong(dtEnd))));
				}
			}
		}
	}

	/**
	 * RRule parses the provider's recurrence text; if parsing fails, the error is logged and the
	 * event is exported as non-recurring.
	 */
	private void addRRule(VEvent vEvent, Cursor eventsCursor) {
		String rRule = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.RRULE));
		if (rRule != null) {
			try {
				vEvent.getProperties().add(new RRule(rRule));
			} catch (ParseException e) {
				Log.e(LOG_TAG, "setRRuleEvent: Couldn't parse RRule", e);
			}
		}
	}

	/**
	 * The first accepted attendee row becomes the ORGANIZER if it has both a name and an email.
	 * Only when that lookup adds nothing is the event's ORGANIZER column used, and the attendee
	 * query always runs first.
	 */
	private void addOrganizer(String eventId, ContentResolver contentResolver, Cursor eventsCursor, VEvent vEvent) throws AppException {
		// Try to find organizer in attendees first
		boolean organizerFound = addAttendees(eventId, contentResolver, vEvent);

		// If attendees not found, try to find organizer in database entry
		if (!organizerFound) {
			// Can not add NULL
			String organizerEmail = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Events.ORGANIZER));
			// new Organizer(String) parses the column as a URI; a value that fails to parse is
			// logged and no ORGANIZER is added.
			if (organizerEmail != null) {
				try {
					vEvent.getProperties().add(new Organizer(organizerEmail));
				} catch (URISyntaxException e) {
					Log.e(LOG_TAG, "setOrganizerEvent: Couldn't get organizer from database", e);
				}
			}
		}
	}

	/**
	 * Reads attendee rows but adds at most one ORGANIZER property and no ATTENDEE properties;
	 * returns true only when it added one.
	 */
	private boolean addAttendees(String eventId, ContentResolver contentResolver, VEvent vEvent) throws AppException {
		boolean organizerFound = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			throw new AppException("Keepit doesn't have permission to read attendees from calendar!");
		}
		// Only attendees of this event whose status is accepted are returned; the status constant
		// is concatenated into a string because selection arguments are strings.
		Cursor attedeeCursor = contentResolver.query(CalendarContract.Attendees.CONTENT_URI,
				new String[]{CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL},
				CalendarContract.Attendees.EVENT_ID + "=? AND " + CalendarContract.Attendees.ATTENDEE_STATUS + "=?",
				new String[]{eventId, "" + CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED}, null);

		if (attedeeCursor != null && attedeeCursor.getCount() > 0) {
			// Only the first row is examined; any later accepted attendees are ignored.
			attedeeCursor.moveToFirst();

			String name = attedeeCursor.getString(attedeeCursor
					.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
			if (name != null) {
				// The CN value keeps the name wrapped in literal double quotes, and the organizer
				// address is built as mailto: followed by the email column.
				String cnName = "\"" + name + "\"";
				String email = attedeeCursor.getString(attedeeCursor
						.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
				if (email != null) {
					Organizer organizer = new Organizer(URI.create("mailto:" + email));
					organizer.getParameters().add(new Cn(cnName));
					vEvent.getProperties().add(organizer);
					organizerFound = true;
				}
			}
		}
		if (attedeeCursor != null) {
			attedeeCursor.close();
		}
		return organizerFound;
	}

	/**
	 * Adds one VALARM per reminder row of the event that has a MINUTES value. The cursor is closed
	 * after use; a null or empty cursor adds nothing.
	 */
	private void addReminders(String eventId, ContentResolver contentResolver, VEvent vEvent) throws AppException {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			throw new AppException("Keepit doesn't have permission to read reminders from calendar!");
		}
		String[] projection = new String[]{CalendarContract.Reminders._ID, CalendarContract.Reminders.EVENT_ID,
				CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD};

		Cursor remindersCursor = contentResolver.query(CalendarContract.Reminders.CONTENT_URI,
				projection, CalendarContract.Reminders.EVENT_ID + "=?", new String[]{eventId}, null);

		if (remindersCursor != null && remindersCursor.getCount() > 0) {
			while (remindersCursor.moveToNext() && remindersCursor.getCount() > 0) {
				String minutes = remindersCursor.getString(remindersCursor
						.getColumnIndex(CalendarContract.Reminders.MINUTES)); // Can't add NULL
				if (minutes != null) {
					// The trigger is made negative, meaning before the start: MINUTES 15 becomes
					// Dur(0, 0, -15, 0), i.e. -PT15M. insertReminder reverses this and stores 15
					// again.
					VAlarm alarm = new VAlarm(new Dur(0, 0, -Integer.valueOf(minutes), 0));
					String method = remindersCursor.getString(remindersCursor
							.getColumnIndex(CalendarContract.Reminders.METHOD));
					if (method != null) {
						// Reimport is asymmetric: insertReminder maps only DISPLAY and EMAIL back
						// to their own methods. SMS reminders therefore return as email, and alarm
						// reminders, whose AUDIO action maps to the default method, return as
						// default.
						switch (Integer.valueOf(method)) {
							case CalendarContract.Reminders.METHOD_ALERT:
								alarm.getProperties().add(Action.DISPLAY);
								break;
							case CalendarContract.Reminders.METHOD_EMAIL:
							case CalendarContract.Reminders.METHOD_SMS:
								alarm.getProperties().add(Action.EMAIL);
								break;
							case CalendarContract.Reminders.METHOD_ALARM:
								alarm.getProperties().add(Action.AUDIO);
								break;
							// With both DISPLAY and AUDIO present, getProperty in insertReminder
							// finds DISPLAY first, so such an alarm re-imports as an alert.
							default:
								alarm.getProperties().add(Action.DISPLAY);
								alarm.getProperties().add(Action.AUDIO);
								break;
						}
					}
					// The alarm is added even when METHOD was null; it then carries only its
					// TRIGGER.
					vEvent.getAlarms().add(alarm);
				}
			}
		}
		if (remindersCursor != null) {
			remindersCursor.close();
		}
	}

	/**
	 * Parses the file and writes its contents into the provider, so it needs an instance built
	 * with a Context. The stream is closed in the finally block whether parsing or importing
	 * fails.
	 */
	public void importFile(File file) throws IOException, ParserException {
		InputStream in = null;
		try {
			CalendarBuilder builder = new CalendarBuilder();
			in = new FileInputStream(file);
			Calendar calendar = builder.build(in);
			importCalendar(calendar);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Finds the provider calendar whose display name and account name match the values
	 * insertCalendar would store, creates it when none matches, then inserts every VEVENT into it.
	 * Re-importing the same file reuses the calendar but inserts its events again.
	 */
	private void importCalendar(Calendar calendar) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] { CalendarContract.Calendars._ID };
		Cursor cursor = null;
		// Without WRITE_CALENDAR on API 23+ nothing is imported, and ImportTask reports failure.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			throw new IOException("Keepit doesn't have permission to write calendars!");
		}
		// Search if calendar already exist
		String calendarName = context.getResources().getString(R.string.calendar_account_name);
		// The same names insertCalendar stores: the display name from X-WR-CALNAME and the
		// account name from X-ANDROID-ACCOUNT-NAME, each else the resource string.
		String accountName = calendarName;
		if (calendar.getProperty("X-WR-CALNAME") != null) {
			calendarName = calendar.getProperty("X-WR-CALNAME").getValue();
		}
		if (calendar.getProperty("X-ANDROID-ACCOUNT-NAME") != null) {
			accountName = calendar.getProperty("X-ANDROID-ACCOUNT-NAME").getValue();
		}
		// Both values are bound to ? placeholders. A null cursor is handled like no match, so a
		// new calendar is created.
		cursor = resolver.query(Calendars.CONTENT_URI, projection, Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
				+ Calendars.ACCOUNT_NAME + "=?", new String[] { calendarName, accountName }, null);

		// If not insert a calendar
		if (cursor == null || cursor.getCount() <= 0) {
			// Create new one
			String id = insertCalendar(calendar).getLastPathSegment();
			// insertCalendar returns the new row's Uri, whose last path segment is its _ID. The
			// for header does all the work, and the loop body is empty.
			for (Iterator i = calendar.getComponents("VEVENT").iterator(); i.hasNext(); insertEvent(i.next(), id))
				;
		} else {
			// When several calendars match, the first row is used; column 0 is _ID, the only
			// column in the projection.
			cursor.moveToFirst();
			Iterator iterator = calendar.getComponents("VEVENT").iterator();

			while (iterator.hasNext()) {
				insertEvent(iterator.next(), cursor.getString(0));
			}
		}
		// Release resources if cursor exists
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Builds the calendars row from the X- properties written by readCalendars, each falling back
	 * to a default when absent. Names and owner fall back to the resource string, color to the
	 * green color resource, and time zone to the device's default zone. Access level is always
	 * owner, and the account type is LOCAL.
	 */
	private Uri insertCalendar(Calendar calendar) {
		ContentValues values = new ContentValues();
		String calendarName = context.getResources().getString(R.string.calendar_account_name);

		// Set account name
		values.put("account_name", (calendar.getProperty("X-ANDROID-ACCOUNT-NAME") != null ? calendar
				.getProperty("X-ANDROID-ACCOUNT-NAME").getValue() : calendarName));
		values.put("account_type", "LOCAL");

		// Set calendar name
		String name = (calendar.getProperty("X-WR-CALNAME") != null ? calendar.getProperty("X-WR-CALNAME")
				.getValue() : calendarName);
		values.put("name", name);
		values.put("calendar_displayName", name);

		values.put("calendar_color",
				(calendar.getProperty("X-ANDROID-CALCOLOR") != null ? calendar.getProperty("X-ANDROID-CALCOLOR")
						.getValue() : String.valueOf(FormatUtils.getColor(R.color.green))));
		values.put("calendar_access_level", Calendars.CAL_ACCESS_OWNER);

		// Set calendar owner account
		values.put("ownerAccount",
				(calendar.getProperty("X-ANDROID-OWNER-ACCOUNT") != null ? calendar
						.getProperty("X-ANDROID-OWNER-ACCOUNT").getValue() : calendarName));

		// Set calendar default time zone
		values.put("calendar_timezone",
				(calendar.getProperty("X-WR-TIMEZONE") != null ? calendar.getProperty("X-WR-TIMEZONE")
						.getValue() : TimeZone.getDefault().getID()));

		// The provider lets only sync-adapter callers create calendar rows, so the insert goes
		// through buildSyncUri with the resource string as account name. The returned Uri, or null
		// if the insert fails, goes back to importCalendar.
		return context.getContentResolver().insert(
				buildSyncUri(Calendars.CONTENT_URI, calendarName, "LOCAL"), values);
	}

	/**
	 * Appends caller_is_syncadapter=true plus the account name and type, the query parameters the
	 * provider checks to treat the caller as a sync adapter for that account.
	 */
	private static Uri buildSyncUri(Uri uri, String accountName, String accountType) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", accountName)
				.appendQueryParameter("account_type", accountType).build();
	}

	/**
	 * Maps one parsed VEVENT to an events row for calendarId and inserts it. Times are stored as
	 * epoch milliseconds with the device's default zone as EVENT_TIMEZONE. DURATION wins over
	 * DTEND, so at most one of them is written.
	 */
	private void insertEvent(Object vevent, String calendarId) {

		// Insert event, fill values
		Uri uri = Events.CONTENT_URI;
		ContentValues values = new ContentValues();

		if (calendarId != null) {
			values.put(Events.CALENDAR_ID, calendarId);
		}

		// Set event properties
		if ((((VEvent) vevent).getProperty("SUMMARY")) != null) {
			values.put(Events.TITLE, ((VEvent) vevent).getProperty("SUMMARY").getValue());
		}

		if ((((VEvent) vevent).getProperty("LOCATION")) != null) {
			values.put(Events.EVENT_LOCATION, ((VEvent) vevent).getProperty("LOCATION").getValue());
		}

		if ((((VEvent) vevent).getProperty("DESCRIPTION")) != null) {
			values.put(Events.DESCRIPTION, ((VEvent) vevent).getProperty("DESCRIPTION").getValue());
		}

		if ((((VEvent) vevent).getProperty("DTSTART")) != null) {
			// getDate().getTime() gives epoch milliseconds whether DTSTART holds a DATE or a
			// DATE-TIME; only the default zone id is stored, not any TZID from the file.
			values.put(Events.DTSTART, ((DtStart) ((VEvent) vevent).getProperty("DTSTART")).getDate().getTime());
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		}

		if ((((VEvent) vevent).getProperty("DURATION")) != null) {
			values.put(Events.DURATION, ((Duration) ((VEvent) vevent).getProperty("DURATION")).getDuration().toString());

			// A duration of exactly "P1D", or a DTSTART that is a date, marks the event as all-day.
			// This matches the export side, which writes a date DTSTART and whole days for all-day
			// rows that have no DURATION, so a one-day timed event also comes back as all-day.
			if (((Duration) ((VEvent) vevent).getProperty("DURATION")).getDuration().toString().equals("P1D")
					|| ((VEvent) vevent).getStartDate() != null && !(((VEvent) vevent).getStartDate().getDate() instanceof DateTime)) {
				values.put(Events.ALL_DAY, Boolean.TRUE);
			}

		} else if ((((VEvent) vevent).getProperty("DTEND")) != null) {
			// Reached only for events without DURATION, mirroring addDtEnd on the export side.
			values.put(Events.DTEND, ((DtEnd) ((VEvent) vevent).getProperty("DTEND")).getDate().getTime());
			values.put(Events.EVENT_END_TIMEZONE, TimeZone.getDefault().getID());
		}

		if ((((VEvent) vevent).getProperty("RRULE")) != null) {
			values.put(Events.RRULE, ((VEvent) vevent).getProperty("RRULE").getValue());
		}

		if ((((VEvent) vevent).getProperty("TRANSP")) != null) {
			// Only OPAQUE maps to busy; TRANSPARENT or any other value becomes free.
			values.put(Events.AVAILABILITY, ((VEvent) vevent).getProperty("TRANSP").getValue()
					.equals(Transp.OPAQUE.getValue()) ? Events.AVAILABILITY_BUSY : Events.AVAILABILITY_FREE);
		}

		if ((((VEvent) vevent).getProperty("ORGANIZER")) != null) {
			// The provider column stores the bare address: the scheme-specific part drops the
			// mailto: prefix.
			values.put(Events.ORGANIZER, ((Organizer) ((VEvent) vevent).getProperty("ORGANIZER")).getCalAddress()
					.getSchemeSpecificPart());
		}

		Uri eventUri = null;
		// Without WRITE_CALENDAR on API 23+, the event and its alarms are skipped without any
		// error being raised.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// Any exception from the insert is printed and swallowed, leaving eventUri null, so no
			// reminders are written for that event.
			eventUri = context.getApplicationContext().getContentResolver().insert(uri, values);
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Add reminders if event inserted
		if (eventUri != null) {
			// The new event's _ID is the last path segment of the returned Uri and becomes the
			// EVENT_ID of each reminder.
			String lastSegmentUri = eventUri.getLastPathSegment();
			for (Iterator i = ((VEvent) vevent).getAlarms().iterator(); i.hasNext(); insertReminder(i.next(),
					lastSegmentUri))
				;
		}
	}

	/**
	 * Inserts one reminders row for an event from a VALARM: TRIGGER becomes MINUTES before the
	 * start, and ACTION becomes METHOD. An alarm without TRIGGER is inserted without MINUTES, and
	 * insert errors are printed and ignored.
	 */
	private void insertReminder(Object valarm, String eventId) {
		Uri uri = Reminders.CONTENT_URI;
		ContentValues values = new ContentValues();

		values.put(Reminders.EVENT_ID, eventId);

		if ((((VAlarm) valarm).getProperty("TRIGGER")) != null) {
			boolean isNegative = ((Trigger) ((VAlarm) valarm).getProperty("TRIGGER")).getDuration()
					.isNegative();
			Dur trigger = ((Trigger) ((VAlarm) valarm).getProperty("TRIGGER")).getDuration();
			// Folds weeks, days, hours and minutes into total minutes, ignoring seconds. Example:
			// -P1DT2H gives (0*7+1)*24+2 = 26 hours, which is 1560 minutes, stored as 1560.
			int minutes = ((trigger.getWeeks() * 7 + trigger.getDays()) * 24 + trigger.getHours()) * 60 + trigger.getMinutes();

			// Dur keeps its sign apart from its weeks, days, hours and minutes, so TRIGGER:-PT15M
			// gives isNegative true and 15 minutes, and -PT1H 60, stored as minutes before the
			// event; a positive PT10M is stored as -10.
			values.put(Reminders.MINUTES, (isNegative ? minutes : -minutes));
		}

		if ((((VAlarm) valarm).getProperty("ACTION")) != null) {
			// DISPLAY maps to the alert method and EMAIL to the email method; anything else,
			// including AUDIO, becomes the default method. When an alarm has several ACTION
			// properties, getProperty reads only the first.
			values.put(Reminders.METHOD,
					(((VAlarm) valarm).getProperty("ACTION").getValue().equals(Action.DISPLAY.getValue()) ? Reminders.METHOD_ALERT
							: (((VAlarm) valarm).getProperty("ACTION").getValue()
							.equals(Action.EMAIL.getValue()) ? Reminders.METHOD_EMAIL : Reminders.METHOD_DEFAULT)));
		}

		try {
			context.getApplicationContext().getContentResolver().insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
