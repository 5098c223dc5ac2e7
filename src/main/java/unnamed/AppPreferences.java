/*
 * Stores the app's settings in one private SharedPreferences file named "AppPreferences", with one
 * key per setting, and hands out one shared instance from getInstance. Each setter opens an
 * editor, writes a single key and calls apply, so the in-memory value changes at once and the disk
 * write happens in the background. Each getter supplies the value used when its key was never
 * written: most flags default to false, but firstRun and wifiOnly default to true, the sort type
 * to 2 and the filter type to 1. clear removes every key, so all getters fall back to these
 * defaults. splitBackupTitles turns the five backup flags into display titles.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.util.ArrayList;
import java.util.List;

public class AppPreferences {
    /**
     * Created lazily on the first getInstance call and returned unchanged after that.
     */
    private static volatile AppPreferences instance;
    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        if (preferences == null) {
            // MODE_PRIVATE limits the file to this app; every instance method reads and writes
            // through this one object.
            preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * Only the Context passed on the first call is used to open the file; contexts passed on later
     * calls are ignored.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * The stored value is filtered on read: getApiUrl maps the WS production URL to the DK one.
     */
    public void setApiUrl(String apiUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("apiUrl", apiUrl);
        editor.apply();
    }

    public void setBackupCalendars(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("backupCalendars", b);
        editor.apply();
    }

    public void setBackupContacts(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("backupContacts", b);
        editor.apply();
    }

    public void setBackupMessages(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("backupMessages", b);
        editor.apply();
    }

    public void setBackupPhotos(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("backupPhotos", b);
        editor.apply();
    }

    public void setBackupVideos(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("backupVideos", b);
        editor.apply();
    }

    public void setChargeOnly(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("chargeOnly", b);
        editor.apply();
    }

    /**
     * getDefaultSmsApp returns "" rather than null when this was never set.
     */
    public void setDefaultSmsApp(String packageName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("defaultSmsApp", packageName);
        editor.apply();
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", deviceId);
        editor.apply();
    }

    public void setDevicePassword(String devicePassword) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("devicePassword", devicePassword);
        editor.apply();
    }

    /**
     * getDeviceUsername, like the device id, password and user id getters, returns null when the
     * key was never set, so callers must handle null.
     */
    public void setDeviceUsername(String deviceUsername) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceUsername", deviceUsername);
        editor.apply();

    }

    public void setEraseDataPasscode(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("eraseDataPasscode", b);
        editor.apply();
    }

    /**
     * getFilterType returns 1 until a value is stored, and resetListSettings writes 1 back.
     */
    public void setFilterType(int filterType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("filterType", filterType);
        editor.apply();
    }

    /**
     * isFirstRun reads true until this stores false, and reads true again after clear.
     */
    public void setFirstRun(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstRun", b);
        editor.apply();
    }

    public void setForceUseEnvironment(String environmentUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("forceUseEnvironment", environmentUrl);
        editor.apply();
    }

    public void setGridViewType(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("gridViewType", b);
        editor.apply();
    }

    /**
     * getPasscodeEraseDataAttempts returns 10 until a value is stored here.
     */
    public void setPasscodeEraseDataAttempts(int passcodeEraseDataAttempts) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("passcodeEraseDataAttempts", passcodeEraseDataAttempts);
        editor.apply();
    }

    public void setPasscodeLock(String passcodeLock) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("passcodeLock", passcodeLock);
        editor.apply();
    }

    public void setRequirePasscodeImmediately(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("requirePasscodeImmediately", b);
        editor.apply();
    }

    public void setSendAdditionalLogs(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sendAdditionalLogs", b);
        editor.apply();
    }

    /**
     * Stored as a long; getServerLatency returns 0 when nothing was stored.
     */
    public void setServerLatency(long serverLatency) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("serverLatency", serverLatency);
        editor.apply();
    }

    /**
     * getSortType returns 2 until a value is stored, and resetListSettings writes 2 back.
     */
    public void setSortType(int sortType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sortType", sortType);
        editor.apply();
    }

    public void setWifiOnly(boolean wifiOnly) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("wifiOnly", wifiOnly);
        editor.apply();
    }


    /**
     * The key is "enableBSearch", not the method name, and isBSearchEnabled reads the same key.
     */
    public void setBSearchEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enableBSearch", enabled);
        editor.apply();
    }

    /**
     * Removes every key at once, including firstRun and apiUrl, so afterwards isFirstRun is true
     * and getApiUrl returns the PROD_DK URL.
     */
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", userId);
        editor.apply();
    }

    public String getApiUrl() {
        // The PROD_DK URL is returned when nothing was stored. Example: a stored PROD_WS URL comes
        // back as PROD_DK, and any other stored string comes back unchanged.
        String serverEnvironment =
                preferences.getString("apiUrl", ServerEnvironment.PROD_DK.getUrl());
        // A stored WS server URL is replaced by the DK server URL
        if (serverEnvironment.equals(ServerEnvironment.PROD_WS.getUrl())) {
            serverEnvironment = ServerEnvironment.PROD_DK.getUrl();
        }
        return serverEnvironment;
    }

    public String getDefaultSmsApp() {
        return preferences.getString("defaultSmsApp", "");
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", null);
    }

    public String getDevicePassword() {
        return preferences.getString("devicePassword", null);
    }

    public String getDeviceUsername() {
        return preferences.getString("deviceUsername", null);
    }

    /**
     * Returns null when no environment was forced.
     */
    public String getForceUseEnvironment() {
        return preferences.getString("forceUseEnvironment", null);
    }

    public int getFilterType() {
        return preferences.getInt("filterType", 1);
    }

    public int getPasscodeEraseDataAttempts() {
        // Returns 10 when nothing was stored.
        return preferences.getInt("passcodeEraseDataAttempts", 10);
    }

    public String getPasscodeLock() {
        return preferences.getString("passcodeLock", "");
    }

    public long getServerLatency() {
        return preferences.getLong("serverLatency", 0);
    }

    public int getSortType() {
        return preferences.getInt("sortType", 2);
    }

    public String getUserId() {
        return preferences.getString("userId", null);
    }

    public boolean hasAnyBackupEnabled() {
        // Stops at the first flag that is true; it is false only when all five flags are false or
        // unset.
        return isBackupPhotos() || isBackupVideos() || isBackupContacts() || isBackupMessages() || isBackupCalendars();
    }

    public boolean isBackupCalendars() {
        return preferences.getBoolean("backupCalendars", false);
    }

    public boolean isBackupContacts() {
        return preferences.getBoolean("backupContacts", false);
    }

    public boolean isBackupMessages() {
        return preferences.getBoolean("backupMessages", false);
    }

    public boolean isBackupPhotos() {
        return preferences.getBoolean("backupPhotos", false);
    }

    public boolean isBackupVideos() {
        return preferences.getBoolean("backupVideos", false);
    }

    public boolean isChargeOnly() {
        return preferences.getBoolean("chargeOnly", false);
    }

    public boolean isEraseDataPasscode() {
        return preferences.getBoolean("eraseDataPasscode", false);
    }

    public boolean isFirstRun() {
        return preferences.getBoolean("firstRun", true);
    }

    public boolean isGridViewType() {
        return preferences.getBoolean("gridViewType", false);
    }

    public boolean isRequirePasscodeImmediately() {
        return preferences.getBoolean("requirePasscodeImmediately", false);
    }

    public boolean isSendAdditionalLogs() {
        return preferences.getBoolean("sendAdditionalLogs", false);
    }

    public boolean isWifiOnly() {
        // Unlike the backup flags, this defaults to true, so the setting is on until it is
        // explicitly turned off.
        return preferences.getBoolean("wifiOnly", true);
    }

    public void resetListSettings() {
        // Writes the same values the getters return by default, so after a reset the list settings
        // read as if they had never been set.
        setSortType(2);
        setFilterType(1);
    }

    public boolean isBSearchEnabled() {
        return preferences.getBoolean("enableBSearch", false);
    }

    /**
     * Split backup titles to enabled and disabled list
     */
    public Pair<List<String>, List<String>> splitBackupTitles() {
        // The context comes from the application class's static getter rather than from a caller,
        // and the titles are read from string resources.
        Context context = KeepitApplication.getAppContext();
        // Each list stays null until a title is added to it. If all five flags are on, the second
        // list is null rather than empty, so callers must check both for null.
        List<String> enabledList = null;
        List<String> disabledList = null;

        // The flags are checked in a fixed order: photos, videos, contacts, messages, calendars.
        // Each list keeps that order, and each title goes into exactly one list.
        if (isBackupPhotos()) {
            enabledList = new ArrayList<>();
            enabledList.add(context.getString(R.string.content_item_photos_title));
        } else {
            disabledList = new ArrayList<>();
            disabledList.add(context.getString(R.string.content_item_photos_title));
        }
        if (isBackupVideos()) {
            if (enabledList == null) enabledList = new ArrayList<>();
            enabledList.add(context.getString(R.string.content_item_videos_title));
        } else {
            if (disabledList == null) disabledList = new ArrayList<>();
            disabledList.add(context.getString(R.string.content_item_videos_title));
        }
        if (isBackupContacts()) {
            if (enabledList == null) enabledList = new ArrayList<>();
            enabledList.add(context.getString(R.string.content_item_contacts_title));
        } else {
            if (disabledList == null) disabledList = new ArrayList<>();
            disabledList.add(context.getString(R.string.content_item_contacts_title));
        }
        if (isBackupMessages()) {
            if (enabledList == null) enabledList = new ArrayList<>();
            enabledList.add(context.getString(R.string.content_item_messages_title));
        } else {
            if (disabledList == null) disabledList = new ArrayList<>();
            disabledList.add(context.getString(R.string.content_item_messages_title));
        }
        if (isBackupCalendars()) {
            if (enabledList == null) enabledList = new ArrayList<>();
            enabledList.add(context.getString(R.string.content_item_calendars_title));
        } else {
            if (disabledList == null) disabledList = new ArrayList<>();
            disabledList.add(context.getString(R.string.content_item_calendars_title));
        }
        // first holds the enabled titles and second the disabled ones. One of them can be null,
        // but never both, because five titles are always placed.
        return new Pair<>(enabledList, disabledList);
    }
}
