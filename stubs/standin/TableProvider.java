// Stand-in base for the phone's own content providers, which Robolectric lacks: a plain provider that
// holds the rows it is given in an in-memory SQLite database, one table per kind of row (the first path
// segment unless a subclass says otherwise), a trailing number in the uri being the row's _id. Columns
// are added as rows, projections and selections name them. A test registers a subclass on the
// Robolectric host, e.g. Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts any table and column and creates them on first use, whereas the phone's providers have
 * fixed schemas and reject uris and columns they do not know.
 */
public class TableProvider extends ContentProvider {
    private static final Pattern MISSING = Pattern.compile("(?:no such column:|has no column named) (?:\\w+\\.)?(\\w+)");
    protected SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** The table the uri's rows live in. */
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The column and value that the uri itself selects (a trailing row id), or null. */
    protected String[] selects(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return last.matches("\\d+") && segments.size() > 1 ? new String[]{"_id", last} : null;
    }

    /** Runs a statement, first making the table or column that it names and that is missing. */
    protected <T> T withSchema(String table, Statement<T> statement) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        while (true) {
            try {
                return statement.run();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (!m.find()) throw e;
                // A column that the statement names but the table lacks is added as TEXT instead
                // of raising the error that a real provider's fixed schema would, so values bound
                // to it are stored with text affinity.
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + m.group(1) + "\" TEXT");
            }
        }
    }

    /** Makes the table and these columns if they are missing. */
    protected void ensure(String table, String... columns) {
        for (String column : columns) withSchema(table, () -> {
            db.rawQuery("SELECT [" + column + "] FROM \"" + table + "\" LIMIT 0", null).close();
            return null;
        });
    }

    protected interface Statement<T> {
        T run();
    }

    private String where(Uri uri, String selection) {
        String[] own = selects(uri);
        if (own == null) return selection;
        return selection == null || selection.isEmpty() ? own[0] + " = ?" : "(" + selection + ") AND " + own[0] + " = ?";
    }

    private String[] whereArgs(Uri uri, String[] args) {
        String[] own = selects(uri);
        if (own == null) return args;
        String[] all = Arrays.copyOf(args == null ? new String[0] : args, (args == null ? 0 : args.length) + 1);
        all[all.length - 1] = own[1];
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        Cursor cursor = withSchema(table, () -> {
            Cursor c = db.query("\"" + table + "\"", projection, where(uri, selection), whereArgs(uri, args), null, null, sortOrder);
            c.getCount();
            return c;
        });
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values == null ? new ContentValues() : values);
        String[] own = selects(uri);
        if (own != null && !own[0].equals("_id")) row.put(own[0], own[1]);
        beforeInsert(table, row);
        long id = withSchema(table, () -> db.insertOrThrow("\"" + table + "\"", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** A subclass fills in what the real provider derives for a new row. */
    protected void beforeInsert(String table, ContentValues row) {
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        int count = withSchema(table, () -> db.update("\"" + table + "\"", values, where(uri, selection), whereArgs(uri, args)));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        int count = withSchema(table, () -> db.delete("\"" + table + "\"", where(uri, selection), whereArgs(uri, args)));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always returns no MIME type, whereas the phone's providers report a type for each uri
        // they serve.
        return null;
    }
}
