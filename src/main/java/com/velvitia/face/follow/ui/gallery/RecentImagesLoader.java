package com.velvitia.face.follow.ui.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import il.l_2;
import il.m_2;

import java.util.ArrayList;
import java.util.List;

import app.consent.FaceDatabase;
import app.consent.FileUtil;

import com.velvitia.face.follow.util.AppSettings;

import wi.l0_2;

public final class RecentImagesLoader extends z3.a_2<List<? extends MediaStoreData>> {

    @m_2
    public List<MediaStoreData> cachedData;
    @m_2
    public Context context;

    @l_2
    public final String tag;

    @Override
    public void f(@m_2 List<? extends MediaStoreData> data) {
        if (!this.l() && this.m()) {
            super.f(data);
        }

        super.f(data);
    }

    @m_2
    public final Context getContext() {
        return this.context;
    }

    @l_2
    public final String getTag() {
        return this.tag;
    }

    @Override
    @m_2
    public List<MediaStoreData> I() {
        // A null context yields null, as does an empty table. Callers must handle null, not only
        // an empty list.
        if (this.context == null) {
            return null;
        } else {
            Context databaseContext = this.context;
            l0_2.m(databaseContext);
            FaceDatabase database = new FaceDatabase(databaseContext);
            database.openDatabase();
            Cursor cursor = database.queryAll();
            if (cursor.getCount() == 0) {
                cursor.close();
                database.closeDatabase();
                return null;
            } else {
                cursor.moveToFirst();
                List<MediaStoreData> images = new ArrayList<>();
                ArrayList missingPaths = new ArrayList();

                while (!cursor.isAfterLast()) {
                    // Column 0 is read as the row id and column 1 as the file path.
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    // Rows with a null path are skipped and are not deleted.
                    if (path != null) {
                        Uri uri = FileUtil.INSTANCE.getUriFromPath(path, this.i());
                        if (uri != null) {
                            // These entries carry "recent" as bucket name and zero dates and
                            // orientation, so sorting by date cannot order them.
                            images.add(new MediaStoreData(id, uri, "recent", path, 0L, 0L, 0, MediaStoreData.MediaType.IMAGE));
                        } else {
                            missingPaths.add(path);
                        }
                    }

                    cursor.moveToNext();
                }

                cursor.close();
                database.closeDatabase();

                // Drop recent entries whose files can no longer be resolved.
                databaseContext = this.context;
                l0_2.m(databaseContext);
                database = new FaceDatabase(databaseContext);
                database.openDatabase();

                int size = missingPaths.size();

                for (int index = 0; index < size; ++index) {
                    database.deletePath((String) missingPaths.get(index));
                }

                database.closeDatabase();
                return images;
            }
        }
    }

    /**
     * Passing null here makes I() return null.
     */
    public final void setContext(@m_2 Context context) {
        this.context = context;
    }

    @Override
    public void r() {
        // Clears the cache, so the next start loads again.
        super.r();
        this.t();
        this.cachedData = null;
    }

    @Override
    public void s() {
        List<MediaStoreData> cached = this.cachedData;
        if (cached != null) {
            this.f(cached);
        }

        if (this.A() || this.cachedData == null) {
            this.h();
        }
    }

    @Override
    public void t() {
        this.b();
    }

    public RecentImagesLoader(@m_2 Context loaderContext, @m_2 Context context) {
        super(loaderContext);
        l0_2.m(loaderContext);
        this.context = context;
        // The tag is derived from this class.
        this.tag = AppSettings.INSTANCE.buildTag(RecentImagesLoader.class);
    }
}
