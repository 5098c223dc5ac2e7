/*
 * Watches the external video content URI and, on each change notification, asks the
 * BackupScheduler singleton to schedule a backup; register and unregister must be called on the
 * same instance.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

public class VideoObserver extends ContentObserver
{
	private Context context;

	public VideoObserver(Handler handler, Context context)
	{
		super( handler );
		this.context = context;
	}

	public void register()
	{
		// Passing true for notifyForDescendants makes changes to individual video entries under
		// this URI also trigger onChange.
		context.getContentResolver().registerContentObserver( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this );
	}

	public void unregister()
	{
		context.getContentResolver().unregisterContentObserver( this );
	}

	/**
	 * Callback when detect change in the bucket. Schedule for backup
	 */
	@Override
	public void onChange( boolean selfChange, Uri uri )
	{
		// Forwards to the single-argument overload before scheduling the backup.
		onChange( selfChange );

		BackupScheduler backupScheduler = BackupScheduler.getInstance( context );
		backupScheduler.scheduleBackup( context );
	}
}
