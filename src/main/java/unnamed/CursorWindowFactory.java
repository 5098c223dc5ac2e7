/*
 * Builds a named CursorWindow whose maximum size is given in bytes.
 */
package unnamed;

import android.database.CursorWindow;

public abstract class CursorWindowFactory {
    public static CursorWindow createCursorWindow(String name, long maxSize) {
        return new CursorWindow(name, maxSize);
    }
}
