/*
 * Turns one percent-encoded path segment back into text with Uri.decode and hands the result to
 * NameMasker.mask before it is shown.
 */
package unnamed;

import android.net.Uri;

/**
 * Path segments of listing ids come percent-encoded where they hold characters such as "/".
 */
public class PathUtils {

    /**
     * Decodes one segment for display: "a%2Fb" gives "a/b". A "+" stays a "+".
     */
    public static String decodeName(String segment) {
        return NameMasker.mask(Uri.decode(segment));
    }
}
