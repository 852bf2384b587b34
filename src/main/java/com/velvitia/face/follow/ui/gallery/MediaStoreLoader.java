/*
 * Loads every external image from the Android media store on a background thread and hands the
 * list to the loader's client, newest modification first. onStartLoading delivers any cached list
 * at once and forces a reload when there is no cache or the content changed. It also registers one
 * content observer on both the image and video collections, so later changes trigger a reload.
 * onReset cancels work, drops the cache and unregisters, while onAbandon only unregisters. The
 * observing flag keeps registration and unregistration from being repeated.
 */
package com.velvitia.face.follow.ui.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    /**
     * queryMediaStore looks each column up by name, so the order of this array does not matter to
     * it.
     */
    public static final String[] PROJECTION = {"_id", "datetaken", "date_modified", "mime_type",
            "bucket_display_name", "orientation"};
    public List<MediaStoreData> cachedData;

    /**
     * Set after both registrations and cleared before unregistering, which keeps the two calls
     * from running twice in a row.
     */
    public boolean observing = false;

    public final Loader<List<MediaStoreData>>.ForceLoadContentObserver observer;

    /**
     * Data is passed on only when the loader is not reset and is started. Otherwise this result is dropped.
     */
    @Override
    public void deliverResult(List<MediaStoreData> data) {
        if (!this.isReset() && this.isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        List<MediaStoreData> images = this.queryImages();
        // Newest modification first.
        Collections.sort(images, new Comparator<MediaStoreData>() {
            @Override
            public int compare(MediaStoreData first, MediaStoreData second) {
                // Comparing second against first sorts in descending order. Equal timestamps
                // compare as 0, and Collections.sort is stable, so ties keep the query's order.
                return Long.valueOf(second.dateModified).compareTo(Long.valueOf(first.dateModified));
            }
        });
        return images;
    }

    public final List<MediaStoreData> queryMediaStore(Uri contentUri, String[] projection, String sortColumn,
            String idColumn, String dateTakenColumn, String dateModifiedColumn, String mimeTypeColumn,
            String bucketColumn, String orientationColumn, MediaStoreData.MediaType type) {
        List<MediaStoreData> result = new ArrayList<>();
        // No selection is passed, so every row in the collection is returned, sorted descending by
        // the sort column. A null cursor gives an empty list.
        Cursor cursor = this.getContext().getContentResolver().query(contentUri, projection, null, null, sortColumn + " DESC");
        if (cursor == null) {
            return result;
        }
        try {
            int idIndex = cursor.getColumnIndex(idColumn);
            // The two date columns are required, and getColumnIndexOrThrow throws
            // IllegalArgumentException if one is missing. The other columns are optional and give
            // -1 when absent.
            int dateTakenIndex = cursor.getColumnIndexOrThrow(dateTakenColumn);
            int dateModifiedIndex = cursor.getColumnIndexOrThrow(dateModifiedColumn);
            int mimeTypeIndex = cursor.getColumnIndex(mimeTypeColumn);
            int bucketIndex = cursor.getColumnIndex(bucketColumn);
            int orientationIndex = cursor.getColumnIndex(orientationColumn);
            // Without an id no item uri can be built, so an empty list is returned; the finally
            // block still closes the cursor.
            if (idIndex < 0) {
                return result;
            }
            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(idIndex);
                long dateTaken = cursor.getLong(dateTakenIndex);
                long dateModified = cursor.getLong(dateModifiedIndex);
                String mimeType = cursor.getString(mimeTypeIndex);
                Uri uri = Uri.withAppendedPath(contentUri, Long.toString(rowId));
                // The split segments are used only when the bucket column is missing. For the uri
                // above, segments[length - 2] is "media".
                String[] segments = uri.toString().split("/");
                String bucketName;
                if (bucketIndex >= 0) {
                    bucketName = cursor.getString(bucketIndex);
                } else {
                    // Without a bucket column, use the parent path segment of the item uri.
                    bucketName = segments.length > 2 ? segments[segments.length - 2] : "media";
                }
                // A missing orientation column defaults to 0.
                int orientation = orientationIndex >= 0 ? cursor.getInt(orientationIndex) : 0;
                result.add(new MediaStoreData(rowId, uri, bucketName, mimeType, dateTaken, dateModified, orientation, type));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public final List<MediaStoreData> queryImages() {
        return this.queryMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, "date_modified", "_id",
                "datetaken", "date_modified", "mime_type", "bucket_display_name", "orientation",
                MediaStoreData.MediaType.IMAGE);
    }

    public final void registerObservers() {
        if (!this.observing) {
            ContentResolver resolver = this.getContext().getContentResolver();
            // Changes to either collection, video included, reach the same observer, whose
            // callback makes this loader reload its image list.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, this.observer);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, this.observer);
            this.observing = true;
        }
    }

    public final void unregisterObservers() {
        if (this.observing) {
            this.observing = false;
            // A single unregister call removes the observer from both registrations.
            this.getContext().getContentResolver().unregisterContentObserver(this.observer);
        }
    }

    @Override
    public void onAbandon() {
        super.onAbandon();
        // An abandoned loader stops watching for changes but keeps its cached list.
        this.unregisterObservers();
    }

    @Override
    public void onReset() {
        super.onReset();
        // Cancels any load in progress before the cache is dropped and the observers are removed.
        this.onStopLoading();
        this.cachedData = null;
        this.unregisterObservers();
    }

    /**
     * Delivers cached data at once, then reloads when the content changed or there is no cache. Observers
     * are registered last.
     */
    @Override
    public void onStartLoading() {
        List<MediaStoreData> cached = this.cachedData;
        if (cached != null) {
            this.deliverResult(cached);
        }

        if (this.takeContentChanged() || this.cachedData == null) {
            this.forceLoad();
        }

        this.registerObservers();
    }

    @Override
    public void onStopLoading() {
        this.cancelLoad();
    }

    public MediaStoreLoader(Context context) {
        super(context);
        // ForceLoadContentObserver is an inner class of Loader, so it is bound to this instance
        // and reports content changes to it.
        this.observer = new ForceLoadContentObserver();
    }
}
