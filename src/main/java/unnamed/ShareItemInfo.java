/*
 * Carries a share target's label, description, class name and icon path, and implements Parcelable
 * so it can travel in a Parcel. Fields are filled through setters, or read back from a Parcel in
 * the order writeToParcel writes them. getPackageName derives the package from the stored class
 * name.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareItemInfo implements Parcelable {

    private String label;
    private String description;
    private String className;
    private String iconPath;

    /**
     * Reads the fields in the exact order writeToParcel writes them: label, description,
     * className, iconPath. Reordering either side mixes the values up.
     */
    public ShareItemInfo(Parcel p) {
        this.label = p.readString();
        this.description = p.readString();
        this.className = p.readString();
        this.iconPath = p.readString();
    }

    /**
     * Leaves all fields null until their setters run; getPackageName needs className to be set.
     */
    public ShareItemInfo() {
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getPackageName() {
        // Keeps everything before the last dot, so "com.example.app.MainActivity" gives
        // "com.example.app". className must contain a dot, because a -1 index makes substring
        // throw.
        int pos = className.lastIndexOf(".");
        return className.substring(0,pos);
    }

    public String getLabel() { return label; }

    public String getDescription() {
        return description;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.description);
        dest.writeString(this.className);
        dest.writeString(this.iconPath);
    }

    /**
     * Android uses this to rebuild single instances through the Parcel constructor and to allocate
     * typed arrays when unparceling.
     */
    public static final Parcelable.Creator<ShareItemInfo> CREATOR = new Parcelable.Creator<ShareItemInfo>() {

        @Override
        public ShareItemInfo createFromParcel(Parcel source) {
            return new ShareItemInfo(source);
        }

        @Override
        public ShareItemInfo[] newArray(int size) {
            return new ShareItemInfo[size];
        }
    };
}
