/*
 * Builds the backup index. run walks the given categories, loads each category's items from its
 * content provider into Entry objects, and hands them to store, which merges them into the
 * BackupItem rows of the backup Realm in one transaction per category. Rows are matched by uri,
 * and a category's own rows are found by the MIME prefix of its items. The static running and
 * stopRequested flags are shared across threads: run sets and clears running, while reset stops
 * the loop before the next category and wipes the Realm.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.annotations.RealmModule;

/**
 * The backup indexer: run() records every item of the chosen categories as a BackupItem row of the
 * backup Realm, which BackupWorker then uploads. A new or changed item is marked not uploaded; the
 * row of an item that is gone is removed. Times are stored in seconds.
 */
public class BackupConfig {
    private static final String TAG = "BackupConfig";

    public enum Category {IMAGES, VIDEOS, CONTACTS, MESSAGES, CALENDARS}

    /**
     * The backup Realm holds only the index: BackupItem rows and their chunk hashes.
     */
    @RealmModule(classes = {BackupItem.class, HashEntry.class})
    public static class BackupModule {
    }

    /**
     * Built once, on first use, under the class lock.
     */
    private static RealmConfiguration realmConfiguration;
    /**
     * Volatile, so a flag written on one thread is seen by the indexing thread without locking.
     */
    private static volatile boolean running = false;
    private static volatile boolean stopRequested = false;

    private final Context context;
    /**
     * Raw list; run casts each element to Category.
     */
    private final List categories;

    public BackupConfig(Context context, List categories) {
        this.context = context;
        this.categories = categories;
    }

    public static synchronized RealmConfiguration getRealmConfiguration() {
        if (realmConfiguration == null) {
            realmConfiguration = new RealmConfiguration.Builder()
                    .name("backup.realm")
                    .schemaVersion(1)
                    .modules(new BackupModule())
                    .build();
        }
        return realmConfiguration;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Stops a running index and empties the backup Realm, so the next login starts from nothing.
     */
    public static void reset() {
        // The flag is checked only between categories, so an index in progress runs to the end of
        // its current category.
        stopRequested = true;
        try (Realm realm = Realm.getInstance(getRealmConfiguration())) {
            // Hash entries and items are deleted in one transaction, so the Realm is never left
            // half wiped.
            realm.executeTransaction(r -> {
                r.where(HashEntry.class).findAll().deleteAllFromRealm();
                r.where(BackupItem.class).findAll().deleteAllFromRealm();
            });
        }
    }

    public void run() {
        // Clearing stopRequested here means a stop counts only for the run in progress.
        running = true;
        stopRequested = false;
        try {
            for (Object category : categories) {
                if (stopRequested) {
                    return;
                }
                try {
                    // An element that is not a Category fails the cast with a RuntimeException and
                    // is skipped, just like a refused query.
                    index((Category) category);
                } catch (RuntimeException e) {
                    // A provider that refuses a query (a permission taken back) skips only its
                    // category.
                    Log.w(TAG, "Indexing " + category + " failed", e);
                }
            }
        } finally {
            // Cleared in finally, so an early return on stop, or an error that escapes, still
            // leaves the state as not running.
            running = false;
        }
    }

    /** One source item, as the BackupItem row stores it. */
    static class Entry {
        /**
         * The provider uri, which is the key that rows are matched by.
         */
        String uri;
        String name;
        String path;
        String mimeType;
        long size;
        /**
         * aTime and mTime are in seconds; for contacts, threads and calendars both fields hold the
         * same value.
         */
        long aTime;
        long mTime;
        boolean isSdCard;
    }

    private void index(Category category) {
        List<Entry> entries;
        String mimePrefix;
        // The prefix picks out this category's rows when gone items are dropped: "image/" and
        // "video/" cover every type of their kind, while the other prefixes match one exact type.
        switch (category) {
            case IMAGES:
                entries = loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mimePrefix = "image/";
                break;
            case VIDEOS:
                entries = loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                mimePrefix = "video/";
                break;
            case CONTACTS:
                entries = loadContacts();
                mimePrefix = "text/x-vcard";
                break;
            case MESSAGES:
                entries = loadThreads();
                mimePrefix = "application/xml";
                break;
            default:
                entries = loadCalendars();
                mimePrefix = "text/calendar";
                break;
        }
        // New thread uris are collected during the store transaction and exported after it, using
        // a fresh Realm instance.
        List<String> newThreads = store(entries, mimePrefix);
        // A new thread is named after its first address; SmsMmsBackup saves that name itself.
        try (Realm realm = Realm.getInstance(getRealmConfiguration())) {
            for (String uri : newThreads) {
                BackupItem item = realm.where(BackupItem.class).equalTo("uri", uri).findFirst();
                if (item != null) {
                    new SmsMmsBackup(context, item, new ChunkedFileUpload()).exportAddressXml();
                }
            }
        }
    }

    private List<String> store(List<Entry> entries, String mimePrefix) {
        List<String> newThreads = new ArrayList<>();
        try (Realm realm = Realm.getInstance(getRealmConfiguration())) {
            realm.executeTransaction(r -> {
                // Collects every uri seen in this run; any row of the category that is not in the
                // set is dropped below.
                Set<String> seen = new HashSet<>();
                for (Entry entry : entries) {
                    seen.add(entry.uri);
                    BackupItem item = r.where(BackupItem.class).equalTo("uri", entry.uri).findFirst();
                    if (item == null) {
                        // A new row gets its uri and name here, then falls through to the shared
                        // updates below, which fill in the rest and mark it not uploaded.
                        item = r.createObject(BackupItem.class);
                        item.realmSet$uri(entry.uri);
                        item.realmSet$name(entry.name);
                        item.realmSet$hashSequence(new RealmList<>());
                        if ("application/xml".equals(entry.mimeType)) {
                            newThreads.add(entry.uri);
                        }
                    // A thread's row holds the size SmsMmsBackup gave its export, so a thread is
                    // compared by time alone.
                    } else if (item.realmGet$mTime() == entry.mTime && !item.realmGet$isDeleted()
                            && (item.realmGet$size() == entry.size || "application/xml".equals(entry.mimeType))) {
                        // With the same mTime, not deleted and the same size, the row is left as
                        // it is, keeping its upload state and hashes.
                        continue;
                    } else if (!"application/xml".equals(entry.mimeType)) {
                        // A thread keeps the name its row already has; other items take the
                        // provider's current name.
                        item.realmSet$name(entry.name);
                    }
                    item.realmSet$path(entry.path);
                    item.realmSet$mimeType(entry.mimeType);
                    item.realmSet$size(entry.size);
                    item.realmSet$aTime(entry.aTime);
                    item.realmSet$mTime(entry.mTime);
                    item.realmSet$isSdCard(entry.isSdCard);
                    item.realmSet$isDeleted(false);
                    item.realmSet$isUploaded(false);
                    // The chunk hashes of the old content would make hashFile skip the new one.
                    item.realmGet$hashSequence().clear();
                }
                // A row whose item is gone is dropped, so the next snapshot no longer holds it and
                // no run tries to upload it again.
                RealmResults<BackupItem> rows = r.where(BackupItem.class).beginsWith("mimeType", mimePrefix).findAll();
                // A snapshot keeps the iteration stable while rows are deleted from the live
                // results. An empty entries list drops every row of the category.
                for (BackupItem row : rows.createSnapshot()) {
                    if (!seen.contains(row.realmGet$uri())) {
                        row.deleteFromRealm();
                    }
                }
            });
        }
        return newThreads;
    }

    /**
     * The path is the file's folder below its storage root, with a leading "/"; files outside the
     * primary storage count as SD card.
     */
    private List<Entry> loadMedia(Uri collection) {
        List<Entry> entries = new ArrayList<>();
        // Example: with root /storage/emulated/0, the file /storage/emulated/0/DCIM/Camera/a.jpg
        // gives the path /DCIM/Camera and isSdCard false.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED};
        try (Cursor c = context.getContentResolver().query(collection, projection, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String data = c.getString(1);
                // Rows without a file path or a MIME type are skipped, since the folder path and
                // the category's MIME prefix both depend on them.
                if (data == null || c.getString(3) == null) {
                    continue;
                }
                Entry e = new Entry();
                e.uri = ContentUris.withAppendedId(collection, c.getLong(0)).toString();
                e.name = c.getString(2) != null ? c.getString(2) : new File(data).getName();
                e.mimeType = c.getString(3);
                e.size = c.getLong(4);
                // MediaStore's date columns are already in seconds.
                e.aTime = c.getLong(5);
                e.mTime = c.getLong(6);
                String folder = new File(data).getParent();
                if (folder == null) {
                    folder = "/";
                }
                // The trailing "/" stops a folder whose name merely begins with the root's name
                // from counting as primary storage.
                e.isSdCard = !data.startsWith(root + "/");
                e.path = relativeFolder(folder, e.isSdCard ? sdCardRoot(folder) : root);
                entries.add(e);
            }
        }
        return entries;
    }

    /** "/storage/1A2B-3C4D/DCIM" has the root "/storage/1A2B-3C4D". */
    private static String sdCardRoot(String folder) {
        String[] parts = folder.split("/");
        // Splitting "/storage/X/DCIM" gives "", "storage", "X", "DCIM", so the root is made of the
        // first two segments. A folder such as "/mnt" has too few segments and gives "", so
        // relativeFolder keeps the whole folder.
        return parts.length > 2 ? "/" + parts[1] + "/" + parts[2] : "";
    }

    /**
     * Strips root from the front of folder; the root folder itself gives "/".
     */
    static String relativeFolder(String folder, String root) {
        String path = folder.startsWith(root) ? folder.substring(root.length()) : folder;
        return path.isEmpty() ? "/" : path;
    }

    private List<Entry> loadContacts() {
        List<Entry> entries = new ArrayList<>();
        String[] projection = {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};
        Set<String> names = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                ContactsContract.Contacts._ID)) {
            while (c != null && c.moveToNext()) {
                // A contact without a lookup key has no vCard uri and is skipped.
                if (c.getString(0) == null) {
                    continue;
                }
                Entry e = new Entry();
                // The lookup key is encoded because it becomes a single path segment of the vCard
                // uri.
                e.uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, Uri.encode(c.getString(0))).toString();
                e.name = uniqueName(names, fileName(c.getString(1), "contact"), ".vcf");
                e.path = "/Contacts";
                e.mimeType = "text/x-vcard";
                // The update timestamp is in milliseconds; dividing by 1000 matches the seconds
                // used by the other categories.
                e.mTime = e.aTime = c.getLong(2) / 1000;
                // The size is measured by reading the whole vCard, so every run reads every
                // contact once.
                e.size = length(() -> context.getContentResolver().openInputStream(Uri.parse(e.uri)));
                entries.add(e);
            }
        }
        return entries;
    }

    /**
     * One row per SMS thread; the uri ends with the thread id, which SmsMmsBackup reads back.
     */
    private List<Entry> loadThreads() {
        List<Entry> entries = new ArrayList<>();
        Uri threads = Uri.parse(Telephony.Threads.CONTENT_URI.toString() + "?simple=true");
        try (Cursor c = context.getContentResolver().query(threads, new String[]{"_id", "date"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Entry e = new Entry();
                e.uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, c.getLong(0)).toString();
                // Named by thread id, such as 42.xml. The size stays 0, which store ignores for
                // threads.
                e.name = c.getLong(0) + ".xml";
                e.path = "/Messages";
                e.mimeType = "application/xml";
                // The thread date is in milliseconds.
                e.mTime = e.aTime = c.getLong(1) / 1000;
                entries.add(e);
            }
        }
        return entries;
    }

    /**
     * Calendars carry no change time, so each run stamps them with the current time and they are
     * exported again; unchanged chunks are not sent twice.
     */
    private List<Entry> loadCalendars() {
        List<Entry> entries = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Set<String> names = new HashSet<>();
        // One time serves all calendars in the run, so each calendar compares as changed unless
        // the last run fell in the same second.
        long now = System.currentTimeMillis() / 1000;
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Entry e = new Entry();
                e.uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, c.getLong(0)).toString();
                e.name = uniqueName(names, fileName(c.getString(1), "calendar"), ".ics");
                e.path = "/Calendars";
                e.mimeType = "text/calendar";
                e.mTime = e.aTime = now;
                // Each calendar is exported in full just to count its bytes.
                e.size = length(() -> new CalendarSync(context).exportCalendar(Uri.parse(e.uri)));
                entries.add(e);
            }
        }
        return entries;
    }

    /** The bytes of an item's export, as the upload reads them; 0 when it can't be read. */
    private static long length(Callable<InputStream> export) {
        try (InputStream in = export.call()) {
            // IOUtils.consume reads the stream to its end and returns the number of bytes read.
            return IOUtils.consume(in);
        } catch (Exception e) {
            Log.w(TAG, "Couldn't read an export", e);
            return 0;
        }
    }

    private static String fileName(String name, String fallback) {
        // Runs of slashes or backslashes become one space, so a name cannot add a folder level.
        // Example: "A/B" gives "A B", while null or blank gives the fallback.
        String clean = name == null ? "" : name.replaceAll("[/\\\\]+", " ").trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /** "Anna.vcf", then "Anna (1).vcf" for a second Anna. */
    static String uniqueName(Set<String> taken, String base, String ext) {
        String name = base + ext;
        // Set.add returns false when the name is taken, so the loop tries numbered names until one
        // is free; a third equal base gets " (2)". The set lives for a single load, so names are
        // unique within one category only.
        for (int i = 1; !taken.add(name); i++) {
            name = base + " (" + i + ")" + ext;
        }
        return name;
    }
}
