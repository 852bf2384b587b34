/*
 * Binds a list of MediaStoreData to square thumbnail cells in a RecyclerView, and gives Glide's
 * list preloader the same requests it uses for display. A base Glide request (center crop with a
 * placeholder) is built once in the constructor. Both onBindViewHolder and
 * getPreloadRequestBuilder clone it and add a MediaStoreSignature and the item's uri, so bound and
 * preloaded loads match. Each cell is a quarter of the screen width wide. The first cell drawn
 * records its width in imageSize, which the preloader reads as the target size.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.glide.GlideRequest;
import app.glide.GlideRequests;

import com.velvitia.face.follow.R;
import com.velvitia.face.follow.ui.gallery.MediaStoreData;

import java.util.Collections;
import java.util.List;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.util.Preconditions;

public class GalleryAdapter2 extends RecyclerView.Adapter<GalleryAdapter2.ThumbnailHolder>
        implements ListPreloader.PreloadSizeProvider<MediaStoreData>, ListPreloader.PreloadModelProvider<MediaStoreData> {

    /**
     * Shared template that is always cloned before per-item options are added, because Glide
     * request builders change in place.
     */
    public final GlideRequest<Drawable> requestBuilder;
    public final List<MediaStoreData> items;
    public final int screenWidth;
    /**
     * Null until the first cell's pre-draw pass, then {width, width}, e.g. {270, 270} on a
     * 1080-pixel-wide screen.
     */
    public int[] imageSize;

    public GalleryAdapter2(Context context,
                    List<MediaStoreData> data,
                    GlideRequests glide)
    {
        this.items = data;
        this.requestBuilder =
                glide.asDrawable()
                .centerCrop()
                .placeholder(R.drawable.placeholder);
        // Ids come from each item's rowId (see getItemId), so RecyclerView can match items across
        // data changes.
        setHasStableIds(true);
        screenWidth = getScreenWidth(context);
    }

    /**
     * Returns the default display's width in pixels; checkNotNull throws if the context yields no
     * window service.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = Preconditions.checkNotNull(windowManager)
                .getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size.x;
    }


    @Nullable
    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(@NonNull MediaStoreData item) {
        // The signature ties cache entries to mime type, modification date and orientation, so an
        // edited file is not served from an old cache entry.
        return requestBuilder.clone()
                .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation))
                .load(item.uri);
    }

    @Nullable
    @Override
    public int[] getPreloadSize(@NonNull MediaStoreData item, int adapterPosition, int perItemPosition) {
        // Returns null until a cell has been measured.
        return imageSize;
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
        MediaStoreData item = items.get(position);

        requestBuilder.clone()
                .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation))
                .load(item.uri)
                .into(holder.imageView);


    }

    @NonNull
    @Override
    public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                .inflate(R.layout.test_recycler_item, parent, false);

        // A quarter of the screen width gives square cells that fill four columns, e.g. 1080 / 4 =
        // 270 pixels.
        view.getLayoutParams().width = screenWidth / 4;
        view.getLayoutParams().height = screenWidth / 4;

        if (imageSize == null) {
            // Several holders created before the first draw may each register a listener. Each one
            // removes itself after one pass, and the inner null check keeps the first measured
            // width.
            view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (imageSize == null) {
                                imageSize = new int[] {view.getWidth(), view.getWidth()};
                            }
                            view.getViewTreeObserver().removeOnPreDrawListener(this);

                            return true;
                        }
                    }
            );
        }

        return new ThumbnailHolder(view);
    }

    @NonNull
    @Override
    public List<MediaStoreData> getPreloadItems(int position) {

        // Each adapter position maps to exactly one preload model; the empty check avoids calling
        // get on an empty list.
        return items.isEmpty() ? Collections.<MediaStoreData>emptyList() : Collections.singletonList(items.get(position));
    }

    @Override
    public int getItemViewType(int pos) {

        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {

        // Must be unique per item, since stable ids are enabled.
        return items.get(pos).rowId;
    }

    public static final class ThumbnailHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;

        public ThumbnailHolder(View view) {
            super(view);
            // The item layout must contain an ImageView with id image, or this cast fails.
            this.imageView = (ImageView) view.findViewById(R.id.image);
        }
    }
}
