/*
 * Builds a list of recent images from a local face database instead of the media store, on a
 * background thread. Each row's id and path become a MediaStoreData with bucket "recent", and the
 * path is passed in as its mime type. Rows whose path resolves to no uri are collected and then
 * deleted from the database in a second pass, after the read cursor is closed. Start, stop and
 * reset deliver cached data first, as AsyncTaskLoader subclasses usually do. The context used for
 * the database can be swapped through setContext.
 */
package com.velvitia.face.follow.ui.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.consent.FaceDatabase;
import app.consent.FileUtil;

import com.velvitia.face.follow.util.AppSettings;

import kotlin.jvm.internal.Intrinsics;

public final class RecentImagesLoader extends AsyncTaskLoader<List<? extends MediaStoreData>> {

    @Nullable
    public List<MediaStoreData> cachedData;
    @Nullable
    public Context context;

    @NotNull
    public final String tag;

    @Override
    public void deliverResult(@Nullable List<? extends MediaStoreData> data) {
        if (!this.isReset() && this.isStarted()) {
            super.deliverResult(data);
        }
    }

    @Nullable
    public final Context getContext() {
        return this.context;
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    @Override
    @Nullable
    public List<MediaStoreData> loadInBackground() {
        if (this.context == null) {
            return null;
        } else {
            Context databaseContext = this.context;
            Intrinsics.checkNotNull(databaseContext);
            FaceDatabase database = new FaceDatabase(databaseContext);
            database.open();
            Cursor cursor = database.queryAllFaces();
            // An empty table closes both handles and returns null, not an empty list, so callers
            // must handle null.
            if (cursor.getCount() == 0) {
                cursor.close();
                database.close();
                return null;
            } else {
                cursor.moveToFirst();
                List<MediaStoreData> images = new ArrayList<>();
                // Unresolvable paths are only gathered here, so the deletes run after this cursor
                // and its connection are closed.
                ArrayList missingPaths = new ArrayList();

                while (!cursor.isAfterLast()) {
                    // Column 0 is read as the id and column 1 as the path, so the query must keep
                    // that column order.
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    if (path != null) {
                        // The path is resolved with the loader's own context from the superclass,
                        // not with the database context field.
                        Uri uri = FileUtil.INSTANCE.getUriFromPath(path, super.getContext());
                        if (uri != null) {
                            // Dates and orientation are 0 because the database supplies none of
                            // them.
                            images.add(new MediaStoreData(id, uri, "recent", path, 0L, 0L, 0, MediaStoreData.MediaType.IMAGE));
                        } else {
                            missingPaths.add(path);
                        }
                    }

                    cursor.moveToNext();
                }

                cursor.close();
                database.close();

                // Drop recent entries whose files can no longer be resolved.
                databaseContext = this.context;
                Intrinsics.checkNotNull(databaseContext);
                database = new FaceDatabase(databaseContext);
                database.open();

                int size = missingPaths.size();

                // Each missing path gets its own delete call; a duplicated path just repeats the
                // delete.
                for (int index = 0; index < size; ++index) {
                    database.deleteFaceByPath((String) missingPaths.get(index));
                }

                database.close();
                return images;
            }
        }
    }

    /**
     * Passing null here makes loadInBackground() return null.
     */
    public final void setContext(@Nullable Context context) {
        this.context = context;
    }

    @Override
    public void onReset() {
        super.onReset();
        this.onStopLoading();
        // Only the cache is cleared, because this loader registers no observers.
        this.cachedData = null;
    }

    @Override
    public void onStartLoading() {
        List<MediaStoreData> cached = this.cachedData;
        if (cached != null) {
            this.deliverResult(cached);
        }

        // Reloads when no list is cached or when onContentChanged has flagged new content since
        // the last start.
        if (this.takeContentChanged() || this.cachedData == null) {
            this.forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        this.cancelLoad();
    }

    public RecentImagesLoader(@Nullable Context loaderContext, @Nullable Context context) {
        super(loaderContext);
        // Throws if loaderContext is null. The separate database context may be null, and then
        // loadInBackground returns null.
        Intrinsics.checkNotNull(loaderContext);
        this.context = context;
        this.tag = AppSettings.INSTANCE.buildTag(RecentImagesLoader.class);
    }
}
