// Stand-in for the phone's SMS/MMS provider (authorities sms, mms and mms-sms), which Robolectric lacks:
// holds the sms, mms, addr, part and threads (mms-sms/conversations) rows it is given, gives a new
// message without a thread_id the thread of its address (making the thread if there is none), and keeps
// an MMS part's data in a file. Registered on the Robolectric host by a test.
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class TelephonyProvider extends TableProvider {

    @Override
    protected String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (uri.getAuthority().equals("mms-sms")) return "threads";
        if (uri.getAuthority().equals("sms") || segments.isEmpty()) return uri.getAuthority();
        if (segments.get(0).equals("part")) return "part";
        return segments.size() > 1 ? segments.get(1) : "mms";
    }

    @Override
    protected String[] selects(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (uri.getAuthority().equals("mms") && segments.size() == 2 && segments.get(0).matches("\\d+")) {
            return new String[]{segments.get(1).equals("addr") ? "msg_id" : "mid", segments.get(0)};
        }
        return super.selects(uri);
    }

    @Override
    protected void beforeInsert(String table, ContentValues row) {
        String address = row.getAsString("address");
        if (!(table.equals("sms") || table.equals("mms")) || row.get("thread_id") != null || address == null) return;
        ensure("threads", "recipient_ids", "date");
        long thread;
        // Threads here are matched on the exact address string, which is also stored as
        // recipient_ids. Android's provider instead stores space-separated ids of
        // canonical_addresses rows in recipient_ids and compares phone numbers loosely, so a
        // differently formatted number gets a new thread in this stub.
        try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[]{address})) {
            if (c.moveToFirst()) {
                thread = c.getLong(0);
            } else {
                ContentValues values = new ContentValues();
                values.put("recipient_ids", address);
                values.put("date", row.getAsLong("date"));
                thread = db.insert("threads", null, values);
            }
        }
        row.put("thread_id", thread);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!table(uri).equals("part")) throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getCacheDir(), "part_" + uri.getLastPathSegment());
        ContentValues data = new ContentValues();
        data.put("_data", file.getPath());
        update(uri, data, null, null);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
