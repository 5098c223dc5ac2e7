package unnamed;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {
    /**
     * Array order is preference order; duplicates are dropped and null entries throw.
     */
    public static LocaleList createLocaleList(Locale[] list) {
        return new LocaleList(list);
    }
}
