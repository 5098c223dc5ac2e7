// Stand-in for the phone's MediaStore provider (authority media), which Robolectric lacks: holds the
// image and video rows it is given (content://media/external/images|video/media[/id]) and opens a row's
// file from its _data column. Registered on the Robolectric host by a test.
package standin;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stores rows as given, deriving no metadata from the files, and opens any path in _data without
 * the permission checks the phone's media provider makes.
 */
public class MediaProvider extends TableProvider {

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
