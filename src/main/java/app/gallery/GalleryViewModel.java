/*
 * Holds gallery state in a ViewModel: a source list of media and a derived list with one entry per
 * bucket name. applyFilter rebuilds filteredItems from sourceItems and uses isDuplicate to keep
 * copies of only the first item of each named bucket. The STATE constants number three states as
 * 0, 1 and 2, and Companion exposes them as well. filterMode starts at the default state.
 */
package app.gallery;

import androidx.lifecycle.ViewModel;

import com.velvitia.face.follow.ui.gallery.MediaStoreData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GalleryViewModel extends ViewModel {
    public static final Companion Companion = new Companion();
    public static final int STATE_EXCLUDED;
    public static final int STATE_DEFAULT;
    public static final int STATE_SELECTED;
    public boolean filtering;
    public List<? extends MediaStoreData> sourceItems;
    /**
     * Cleared and refilled in place by applyFilter, so a reference obtained from getFilteredItems
     * sees each rebuild.
     */
    public List<MediaStoreData> filteredItems = (List)(new ArrayList());
    public int filterMode = STATE_DEFAULT;

    public final boolean getFiltering() {
        return this.filtering;
    }

    public final List<MediaStoreData> getSourceItems() {
        return (List<MediaStoreData>) this.sourceItems;
    }

    public final List<MediaStoreData> getFilteredItems() {
        return this.filteredItems;
    }

    public final int getFilterMode() {
        return this.filterMode;
    }

    /**
     * Returns true when the item has no bucket name or its name already appears in filteredItems;
     * filtered entries with a null name are skipped in the comparison.
     */
    public final boolean isDuplicate(MediaStoreData item) {
        String  itemBucketName = item.bucketName;
        if (itemBucketName != null && itemBucketName.length() != 0) {
            List<MediaStoreData> filteredItems = this.filteredItems;
            Iterator iterator = filteredItems.iterator();

            while (true) {
                MediaStoreData _item;
                String currentBucketName;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    _item = (MediaStoreData) iterator.next();
                    currentBucketName = _item.bucketName;
                } while (currentBucketName == null);

                if(currentBucketName.equals(itemBucketName)) {
                    return true;
                }
            }
        } else {
            // A null or empty bucket name counts as a duplicate, so such items never enter the
            // filtered list.
            return true;
        }
    }

    public final void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public final void setSourceItems(List<? extends MediaStoreData> sourceItems) {
        this.sourceItems = sourceItems;
    }

    public final void setFilteredItems(List<MediaStoreData> filteredItems) {
        this.filteredItems = filteredItems;
    }

    public final void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public final void applyFilter() {
        List<? extends MediaStoreData> a_source = this.sourceItems;
        if(a_source == null) {
            return;
        }
        this.filteredItems.clear();
        // Example: items with buckets A, A, B and an empty name give two entries, copies of the
        // first A and of B.
        for(MediaStoreData item : a_source) {
            if(!this.isDuplicate(item)) {
                MediaStoreData _item = new MediaStoreData(item);
                this.filteredItems.add(_item);
            }
        }

    }

    static {
        STATE_DEFAULT = 0;
        STATE_SELECTED = 1;
        STATE_EXCLUDED = 2;
    }

    public static final class Companion {
        public final int getStateExcluded() {
            return GalleryViewModel.STATE_EXCLUDED;
        }

        public final int getStateDefault() {
            return GalleryViewModel.STATE_DEFAULT;
        }

        public final int getStateSelected() {
            return GalleryViewModel.STATE_SELECTED;
        }

        public Companion() {
        }
    }
}
