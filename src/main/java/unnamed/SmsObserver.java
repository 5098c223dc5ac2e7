package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class SmsObserver extends ContentObserver {

	private Context context;
	private int changeCount;
	/**
	 * Constructor
	 * @param handler any Handler
	 * @param context activity context for getting the content resolver
	 */
	public SmsObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;

	}
	/**
	 * Register the SmsObserver with the content resolver
	 */
	public void register(){
		context.getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, this);
	}
	/**
	 * Unregister the SmsObserver from the content resolver
	 */
	public void unregister(){
		context.getContentResolver().unregisterContentObserver(this);
	}
	/**
	 * On every third change to SMS content, notifies the backup scheduler
	 */
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// The uri is dropped.
		super.onChange(selfChange);
		changeCount++;
		// Every third change schedules a backup and resets the count, however far apart the
		// changes are.
		if(changeCount >= 3){
			BackupScheduler.getInstance(context).scheduleBackup(context);
			changeCount = 0;
		}
	}

}
