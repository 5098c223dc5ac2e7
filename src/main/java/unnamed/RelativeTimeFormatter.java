package unnamed;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for converting system timestamps to user friendly presentations
 */
public abstract class RelativeTimeFormatter
{
	private static String[] singularUnits;

	private static String[] pluralUnits;

	/**
	 * Ordered largest to smallest so the first nonzero quotient wins. Months and years are
	 * approximated as 30 and 365 days.
	 */
	private static final List<Long> unitMillis = Arrays.asList(
			TimeUnit.DAYS.toMillis( 365 ),
			TimeUnit.DAYS.toMillis( 30 ),
			TimeUnit.DAYS.toMillis( 1 ),
			TimeUnit.HOURS.toMillis( 1 ),
			TimeUnit.MINUTES.toMillis( 1 ),
			TimeUnit.SECONDS.toMillis( 1 )
	);

	/**
	 * Adjust the given {@code date} for the locale's timezone.
	 *
	 * @param date One stored in one of our model classes.
	 * @return Another date object, adjusted for the locale's timezone.
	 */
	public static Date adjustForTimezone( Date date ) {
		Date result = new Date( date.getTime() );

		// getTimezoneOffset is minutes behind UTC. For example, UTC+2 gives -120, so 2 hours are
		// added. Integer division drops partial hours, so UTC+5:30 adds 5.
		long offsetHours = result.getTimezoneOffset() != 0 ? (( long ) result.getTimezoneOffset() / 60 * -1) : 0;
		result.setHours( ( int ) (result.getHours() + offsetHours) );

		return result;
	}

	/**
	 * Formats the given {@code dateString} to a relative time format.
	 *
	 * @param dateString String fetched from server or cache.
	 * @return A human friendly presentation of the given date.
	 */
	public static String formatParsedDate( String dateString )
	{
		DateFormat format = FormatUtils.utcDateFormat.get();
		Date date = null;
		try
		{
			date = format.parse( dateString );
		}
		catch ( ParseException e )
		{
			e.printStackTrace();
			// An unparseable date is shown as given.
			return dateString;
		}

		return formatTimeAgo( date );
	}

	/**
	 * Provides a user friendly presentation of the given {@code date}.
	 *
	 * @param date One stored in one of our model classes.
	 * @return A human friendly presentation of the given date.
	 */
	public static String formatTimeAgo( Date date ) {
		// Reloaded on every call, so the current locale's unit words are used.
		singularUnits = KeepitApplication.getAppContext().getResources().getStringArray(R.array.timesSingular);
		pluralUnits = KeepitApplication.getAppContext().getResources().getStringArray(R.array.timesPlural);

		Date adjustedDate = new Date( date.getTime() );
		if ( adjustedDate.getTimezoneOffset() != 0 )
		{
			long offsetHours = (( long ) adjustedDate.getTimezoneOffset() / -60);
			adjustedDate.setHours( ( int ) (adjustedDate.getHours() + offsetHours) );
		}

		long delta = System.currentTimeMillis() - adjustedDate.getTime();
		String result = "";

		for ( int i = 0; i < unitMillis.size(); i++ ) {
			// For example, a delta of 90 minutes gives 0 for years, months and days and 1 for
			// hours, so the singular hour word is used.
			long num = delta / unitMillis.get( i );

			if ( num > 0 ) {
				result = KeepitApplication.getAppContext().getString(R.string.snapshots_dialog_date_ago, num, num > 1 ? pluralUnits[i] : singularUnits[i] );
				break;
			}
		}

		// Empty means the delta is under one second, or negative for a future date.
		if ( "".equals( result ) ) {
			result = KeepitApplication.getAppContext().getString(R.string.snapshots_dialog_zero_ago );
		}

		return result;
	}
}
