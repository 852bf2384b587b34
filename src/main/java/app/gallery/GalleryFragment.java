/*
 * Shows media items as a four-column grid of thumbnails, loaded through a LoaderManager.
 * onCreateView sets up the RecyclerView before onActivityCreated starts the loader, so the view
 * exists when results arrive. onLoadFinished then builds a GalleryAdapter2 over the loaded list.
 * It also attaches a Glide RecyclerViewPreloader that uses the adapter both as its model provider
 * and as its size provider.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.glide.GlideApp;
import app.glide.GlideRequests;

import com.velvitia.face.follow.R;
import com.velvitia.face.follow.ui.gallery.MediaStoreData;
import com.velvitia.face.follow.ui.gallery.MediaStoreLoader;

import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;

import java.util.List;

public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    public RecyclerView recyclerView;

    @Override
    public void onLoadFinished(@NonNull Loader<List<MediaStoreData>> cLoader, List<MediaStoreData> mediaStoreData) {
        GlideRequests glideRequests = GlideApp.with(this);

        GalleryAdapter2 adapter =
                new GalleryAdapter2(getActivity(), mediaStoreData, glideRequests);

        // The preloader requests images for the next 3 items in the scroll direction, and it
        // learns which items are visible by being a scroll listener.
        RecyclerViewPreloader<MediaStoreData> preloader =
                new RecyclerViewPreloader<>(glideRequests, adapter, adapter, 3);

        recyclerView.addOnScrollListener(preloader);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MediaStoreData>> cLoader) {
        // We don't keep a reference to adapter, so we don't need to do anything here.
    }

    @Override
    @NonNull
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        return new MediaStoreLoader(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle save) {
        super.onActivityCreated(save);
        // initLoader reuses an existing loader with this id and delivers its last result again
        // instead of creating a new one, e.g. after a configuration change.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);

        // Four columns match the quarter-screen-width cells that the adapter creates.
        LinearLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // Adapter content changes do not change the RecyclerView's own size, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);

        return view;
    }
}
