/*
 * Watches the calendars content URI and all URIs below it, and passes every change notification to
 * the BackupScheduler singleton. register and unregister both go through the context's
 * ContentResolver, and unregister stops further callbacks. When the handler is not null, onChange
 * runs on that handler's thread.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;

public class CalendarObserver extends ContentObserver {
    private Context context;

    public CalendarObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public void register() {
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true, this);
    }

    public void unregister() {
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange);
        BackupScheduler.getInstance(context).handleCalendarChange(context);
    }
}
