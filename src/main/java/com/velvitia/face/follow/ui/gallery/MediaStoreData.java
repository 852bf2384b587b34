/*
 * Immutable description of one media-store item (row id, content uri, bucket, mime type, two
 * timestamps, orientation, and image or video) that can travel between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order: row id, uri
 * as text, bucket, mime type, date taken, date modified, orientation, and then the media type's
 * enum name. The copy constructor copies field references and does not duplicate the Uri or
 * Strings.
 */
package com.velvitia.face.follow.ui.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;


public class MediaStoreData implements Parcelable {

    public static final Parcelable.Creator<MediaStoreData> CREATOR = new Parcelable.Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel parcel) {
            // Goes through the two-argument constructor, which ignores its second argument and
            // delegates to the Parcel constructor.
            return new MediaStoreData(parcel, null);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };
    public final String bucketName;
    public final long dateModified;
    public final long dateTaken;
    public final MediaType mediaType;
    public final String mimeType;
    public final int orientation;
    public final long rowId;
    public final Uri uri;

    public MediaStoreData(Parcel parcel, Object marker) {
        this(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MediaStoreData{rowId=" + this.rowId + ", uri=" + this.uri + ", bucketName=" + this.bucketName + ", mimeType='" + this.mimeType + '\'' + ", dateModified=" + this.dateModified + ", orientation=" + this.orientation + ", type=" + this.mediaType + ", dateTaken=" + this.dateTaken + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.rowId);
        // uri and mediaType must be non-null here. The type is written by name, so reading it back
        // depends on the constant names, not on ordinals.
        dest.writeString(this.uri.toString());
        dest.writeString(this.bucketName);
        dest.writeString(this.mimeType);
        dest.writeLong(this.dateTaken);
        dest.writeLong(this.dateModified);
        dest.writeInt(this.orientation);
        dest.writeString(this.mediaType.name());
    }

    /**
     * dateTaken comes before dateModified in the parameters, the same order used in the parcel.
     */
    public MediaStoreData(long rowId, Uri uri, String bucketName, String mimeType, long dateTaken, long dateModified, int orientation, MediaType type) {
        super();
        this.rowId = rowId;
        this.uri = uri;
        this.bucketName = bucketName;
        this.dateModified = dateModified;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.mediaType = type;
        this.dateTaken = dateTaken;
    }

    public MediaStoreData(MediaStoreData src) {
        super();
        this.rowId = src.rowId;
        this.uri = src.uri;
        this.dateModified = src.dateModified;
        this.bucketName = src.bucketName;
        this.mimeType = src.mimeType;
        this.orientation = src.orientation;
        this.mediaType = src.mediaType;
        this.dateTaken = src.dateTaken;
    }

    public MediaStoreData(Parcel source) {
        this.rowId = source.readLong();
        // Reads must mirror the write order exactly. MediaType.valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        this.uri = Uri.parse(source.readString());
        this.bucketName = source.readString();
        this.mimeType = source.readString();
        this.dateTaken = source.readLong();
        this.dateModified = source.readLong();
        this.orientation = source.readInt();
        this.mediaType = MediaType.valueOf(source.readString());
    }

    public static enum MediaType {
        VIDEO,
        IMAGE;

        public static MediaStoreData.MediaType[] allValues() {
            return new MediaStoreData.MediaType[]{VIDEO, IMAGE};
        }
    }
}
