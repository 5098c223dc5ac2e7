/*
 * Static helpers shared across the app: per-thread date and number formats, blank and email
 * checks, color lookup through the application context, and readable file sizes. formatFileSize
 * uses decimalFormat and capacityUnitNames together, choosing the unit by the power of 1024 that
 * fits the size.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public abstract class FormatUtils {
    /**
     * Each format is held in a ThreadLocal because SimpleDateFormat and DecimalFormat are not
     * thread-safe, so callers must use get() to reach their own thread's instance.
     */
    public static final ThreadLocal<DateFormat> utcDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
    };

    public static final ThreadLocal<DateFormat> localDateTimeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    public static final ThreadLocal<DateFormat> isoDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
    };
    
    public static final ThreadLocal<DateFormat> europeanDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd.MM.yyyy");
        }
    };

    public static final ThreadLocal<NumberFormat> decimalFormat = new ThreadLocal<NumberFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,##0.#");
        }
    };

    /**
     * Unit string resources in order of increasing powers of 1024; formatFileSize uses the
     * computed exponent directly as the index into this array.
     */
    public static final int[] capacityUnitNames = {R.string.capacity_b, R.string.capacity_kb, R.string.capacity_mb,
            R.string.capacity_gb, R.string.capacity_tb, R.string.capacity_eb};

    public static boolean isBlank(String val) {
        // Null and whitespace-only strings both count as blank.
        return val == null || "".equals(val.trim());
    }

    public static int getColor(int res) {
        // The two-argument getColor exists only from API 23, so older releases fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return KeepitApplication.getAppContext().getResources().getColor(res, null);
        } else {
            return KeepitApplication.getAppContext().getResources().getColor(res);
        }
    }

    public static boolean isValidEmail(String val) {
        if (isBlank(val)) {
            return false;
        }
        return val.matches("[a-zA-Z0-9._-]+@[a-z._-]+\\.+[a-z]+");
    }

    public static String formatFileSize(Context context, Long size) {
        if (size == null) {
            return "";
        }

        double base = 1024;
        // Zero and negative sizes keep "0" and index 0, so they are shown with the bytes unit.
        String formatted = "0";
        int index = 0;
        if (size > 0) {
            // The exponent of 1024 comes from logarithms and is truncated. For 1536 it is 1.058,
            // so the index is 1 and 1536 / 1024 = 1.5 is shown as "1.5" with the kb unit, while
            // any size from 1 to 1023 gives index 0.
            index = (int) (Math.log10(size) / Math.log10(base));
            formatted = decimalFormat.get().format(size / Math.pow(base, index));
        }
        return formatted + " " + context.getString(capacityUnitNames[index]);
    }
}
