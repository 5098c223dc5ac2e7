/*
 * Carries one picked file between components as a Parcelable, with its upload state. Only uri and
 * name are written to a Parcel; the reading constructor passes them to the public one, which
 * copies them into source and fileName as well. In the Parcel, uploadedSize, progress and
 * uploading come after the constructor's values.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file handed to the app for sharing or upload, with its upload progress. {@code source} and
 * {@code uri} hold the same content Uri, and {@code name} and {@code fileName} the same name.
 */
public class SelectedFile implements Parcelable {
    public String name;
    public String fileName;
    public Uri source;
    public Uri uri;
    public String mimeType;
    public long size;
    public long uploadedSize;
    public int progress;
    public boolean uploading;
    public long mediaId;
    /**
     * Seconds since the epoch.
     */
    public long modifiedTime;

    public SelectedFile(Uri uri, String name, String mimeType, long size, long mediaId, long modifiedTime) {
        this.source = uri;
        this.uri = uri;
        this.name = name;
        this.fileName = name;
        this.mimeType = mimeType;
        this.size = size;
        this.mediaId = mediaId;
        this.modifiedTime = modifiedTime;
    }

    protected SelectedFile(Parcel in) {
        // Java evaluates arguments left to right, so these reads match the order in which
        // writeToParcel writes uri, name, mimeType, size, mediaId and modifiedTime. A new field
        // must go into both methods at the same position.
        this(in.readParcelable(Uri.class.getClassLoader()), in.readString(), in.readString(),
                in.readLong(), in.readLong(), in.readLong());
        uploadedSize = in.readLong();
        progress = in.readInt();
        uploading = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeLong(mediaId);
        dest.writeLong(modifiedTime);
        dest.writeLong(uploadedSize);
        dest.writeInt(progress);
        dest.writeByte((byte) (uploading ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild a SelectedFile from a Parcel.
     */
    public static final Creator<SelectedFile> CREATOR = new Creator<SelectedFile>() {
        @Override
        public SelectedFile createFromParcel(Parcel in) {
            return new SelectedFile(in);
        }

        @Override
        public SelectedFile[] newArray(int size) {
            return new SelectedFile[size];
        }
    };
}
