/*
 * Watches the contacts vCard URI and asks the shared BackupScheduler to schedule a backup on each
 * change notification; register and unregister must be called on the same instance to pair up.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

public class ContactsObserver extends ContentObserver {

  private Context context;

  public ContactsObserver(Context context, Handler handler) {
    super(handler);
    this.context = context;
  }

  public void register() {
    // True also reports changes under descendant URIs of the vCard URI.
    context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, true, this);
  }

  public void unregister() {
    context.getContentResolver().unregisterContentObserver(this);
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);

    BackupScheduler.getInstance(context).scheduleBackup(context);
  }
}
