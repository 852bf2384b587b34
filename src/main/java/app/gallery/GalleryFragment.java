package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.glide.GlideApp;
import app.glide.GlideRequests;

import com.velvitia.face.follow.R;
import com.velvitia.face.follow.ui.gallery.MediaStoreData;
import com.velvitia.face.follow.ui.gallery.MediaStoreLoader;

import java.util.List;

import z3.c_2;

/**
 * Shows MediaStoreData items as a four-column thumbnail grid.
 */
public class GalleryFragment extends Fragment implements y3.a_2.a_3<List<MediaStoreData>> {

    public RecyclerView recyclerView;

    /**
     * Each delivery builds a new adapter. The adapter is passed twice because it implements both
     * interfaces the preloader takes.
     */
    @Override
    public void x(c_2<List<MediaStoreData>> cLoader, List<MediaStoreData> mediaStoreData) {
        GlideRequests glideRequests = GlideApp.with(this);

        GalleryAdapter2 adapter =
                new GalleryAdapter2(L(), mediaStoreData, glideRequests);

        p6.c_2<MediaStoreData> preloader =
                new p6.c_2<>(glideRequests, adapter, adapter, 3);

        recyclerView.t(preloader);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void c(c_2<List<MediaStoreData>> cLoader) {
        // We don't keep a reference to adapter, so we don't need to do anything here.
    }

    @Override
    public c_2<List<MediaStoreData>> g(int id, Bundle args) {
        return new MediaStoreLoader(L());
    }

    @Override
    public void g1(Bundle save) {
        super.g1(save);
        // Registers this fragment as the callbacks for R.id.loader_id_media_store_data.
        f0().g(R.id.loader_id_media_store_data, null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);

        // Four columns match the screenWidth / 4 cells sized in GalleryAdapter2.
        LinearLayoutManager manager = new GridLayoutManager(L(), 4);
        manager.j3(1);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        return view;
    }
}
