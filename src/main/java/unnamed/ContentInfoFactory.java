/*
 * Wraps the InputContentInfo constructor: a content URI, its clip description, and a third URI
 * passed as the link URI.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public abstract class ContentInfoFactory {
    public static InputContentInfo create(Uri userFileUri, ClipDescription metaData, Uri associatedResources) {
        return new InputContentInfo(userFileUri, metaData, associatedResources);
    }
}
