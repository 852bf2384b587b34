/*
 * Shows every media item from the active item store in a four-column vertical grid and opens an
 * item when it is tapped. onCreateView inflates the layout, keeps the RecyclerView and calls
 * setupRecycler, which installs the grid layout and the tap listener. refreshItems, overriding the
 * base fragment, builds a GalleryAdapter and a Glide scroll preloader on its first call with a
 * grid, and on later calls pushes a fresh list only when its size differs from what the adapter
 * shows. Taps are ignored while the store reports that it is loading.
 */
package app.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.glide.GlideApp
import app.glide.GlideRequests
import app.gallery3.ItemClickListener
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings

class AllMediaFragment : GalleryBaseFragment() {
    val logTag: String = AppSettings.buildTag(AllMediaFragment::class.java)

    override fun refreshItems(reload: Boolean) {
        // Until onCreateView has found the grid there is nothing to fill, so a refresh at that
        // point is skipped.
        if (recyclerView == null) {
            return
        }

        recyclerView?.let { grid ->
            if (grid.adapter == null) {
                // Glide requests here are bound to the hosting activity, so image loads follow the
                // activity's lifecycle rather than this fragment's.
                val glide: GlideRequests = GlideApp.with(requireActivity())
                val adapter = GalleryAdapter(
                    requireActivity(), requireContext(), getActiveItemStore().getAllMedia(), glide
                )
                // The adapter acts as both the preload model provider and the size provider, and
                // up to spanCount (4) items ahead of the scroll direction are preloaded.
                val spreloader = RecyclerViewPreloader(
                    glide, adapter,
                    adapter, GalleryAdapter.spanCount
                )
                grid.addOnScrollListener(spreloader)
                grid.adapter = adapter
            } else {
                val a = grid.adapter
                a?.let {
                    var count = a!!.itemCount

                    val items = getActiveItemStore().getAllMedia()
                    // Only a change in size replaces the list. For example, if the adapter shows
                    // 20 items and the store now holds 21, the list is replaced; if the store
                    // holds 20 different items, the grid keeps the old ones.
                    if (items != null && count != items.size) {
                        val adapter = grid.adapter
                        if (adapter is GalleryAdapter) {
                            // setItems also calls notifyDataSetChanged, so every visible cell
                            // rebinds.
                            adapter.setItems(getActiveItemStore().getAllMedia())
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreateView; it stays null before then, and refreshItems and setupRecycler do
     * nothing while it is null.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Must run after recyclerView is set. Each call adds another touch listener, so calling it
     * twice on the same grid would deliver every tap twice.
     */
    fun setupRecycler() {
        recyclerView?.let { rv ->
            val glm = GridLayoutManager(requireActivity(), GalleryAdapter.spanCount)
            glm.orientation = LinearLayoutManager.VERTICAL

            rv.layoutManager = glm

            rv.setHasFixedSize(true)
            rv.addOnItemTouchListener(
                ItemClickListener(requireActivity(), rv, object :
                    ItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // A tap that arrives while the store is still loading is dropped instead
                        // of being queued.
                        if (getActiveItemStore().isLoading())
                            return
                        val a = rv.adapter
                        if (a is GalleryAdapter) {
                            // getItem returns null for a position at or past the end of the list,
                            // so a tap on a stale position does nothing.
                            val item = a.getItem(position) ?: return
                            onItemClicked(1, item)
                            return
                        }
                    }

                    // Long presses are deliberately empty in this grid.
                    override fun onItemLongClick(view: View?, position: Int) {
                    }
                }))
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_all, container, false)

        recyclerView = view.findViewById(R.id.fa_recyc_grid)
        setupRecycler()
        return view
    }
}
