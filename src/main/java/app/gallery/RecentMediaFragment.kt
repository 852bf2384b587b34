/*
 * Shows the list produced by RecentImagesLoader in the same four-column grid: a tap opens the item
 * in PhotosActivity, and a long press offers to remove it. onCreateView finds the grid and
 * installs the layout and touch handling. onActivityCreated then starts the loader with this
 * fragment as callbacks, and onLoadFinished creates the adapter on the first result and swaps in
 * later results. Removal goes through a confirmation dialog to deleteItem, which deletes a
 * database row and then drops the entry from the adapter. refreshItems is empty, so new data
 * arrives only through the loader.
 */
package app.gallery

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.consent.FaceDatabase
import app.glide.GlideApp
import app.glide.GlideRequests
import app.gallery3.ItemClickListener
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.velvitia.face.follow.PhotosActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.gallery.MediaStoreData
import com.velvitia.face.follow.ui.gallery.RecentImagesLoader
import com.velvitia.face.follow.util.AppSettings

class RecentMediaFragment :
    GalleryBaseFragment(), LoaderManager.LoaderCallbacks<List<MediaStoreData>> {
    companion object {
        val TAG = AppSettings.buildTag(RecentMediaFragment::class.java)
    }

    var requestManager: GlideRequests? = null
    var recyclerView: RecyclerView? = null
    var items: List<MediaStoreData>? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLoaderReset(loader: Loader<List<MediaStoreData>>) {
    }

    /**
     * The loader receives both the fragment's context and the application context.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<MediaStoreData>> {
        return RecentImagesLoader(requireContext(), requireActivity().applicationContext)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Glide requests made through this manager follow this fragment's lifecycle.
        this.requestManager = GlideApp.with(this)
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and redelivers its last result; otherwise it creates one through onCreateLoader.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_recent_store_data,
            null, this)
    }

    override fun refreshItems(reload: Boolean) {
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_recent, container, false) as ViewGroup

        recyclerView = view.findViewById(R.id.fr_recyc_grid)

        setupRecycler()

        return view
    }

    private fun setupRecycler() {
        // Without the grid view there is nothing to configure.
        val rv = recyclerView ?: return

        val glm = GridLayoutManager(context, GalleryAdapter.spanCount)
        glm.orientation = LinearLayoutManager.VERTICAL
        rv.layoutManager = glm
        rv.setHasFixedSize(true)
        rv.addOnItemTouchListener(
            ItemClickListener(requireActivity(), rv,
                object : ItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // The loading flag comes from the base fragment's active item store, not
                        // from the recent-images loader.
                        if (getActiveItemStore().isLoading()) {
                            return
                        }
                        val a = rv.adapter
                        if (a is GalleryAdapter) {
                            // A position past the end of the list gives null, and the tap is then
                            // ignored.
                            val toOpen = (a).getItem(position) ?: return
                            openItem(toOpen)
                        }
                    }

                    override fun onItemLongClick(view: View?, position: Int) {
                        // A long press asks for confirmation before anything is removed.
                        val a = (rv.adapter as GalleryAdapter).getItem(position)
                            ?: return

                        showRemoveDialog(a)
                    }
                }))
    }

    /**
     * The first result creates the adapter. Later results replace the items only when the count
     * differs. A null list (an empty table) empties the grid.
     */
    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, list: List<MediaStoreData>?) {
        recyclerView?.let { r ->
            val a = r.adapter
            // The first result creates the adapter, and the Glide manager is tied to this
            // fragment.
            if (a == null) {
                val glide: GlideRequests = GlideApp.with(this)
                val adapter = GalleryAdapter(requireActivity(), requireContext(),
                    list, glide)
                adapter.autoLoad = false
                val preloader = RecyclerViewPreloader(
                    glide,
                    adapter, adapter, GalleryAdapter.spanCount
                )
                r.addOnScrollListener(preloader)
                r.adapter = adapter
            } else {
                val count = a.itemCount
                // A null list counts as 0. For example, with 12 items shown, a result of 11 items
                // replaces the list, but 12 different items leave the old ones on screen.
                if (count != (list?.size ?: 0)) {
                    if (a is GalleryAdapter) {
                        a.setItems(list ?: emptyList())
                    }
                }
            }
        }
    }

    fun deleteItem(toRemove: MediaStoreData) {
        val c = toRemove
        // The database is opened, the row keyed by the item's mimeType value is deleted, and the
        // database is closed before the grid changes, so the grid updates even though the delete's
        // result is not checked.
        val db = FaceDatabase(requireActivity().applicationContext)
        db.open()
        db.deleteFaceByPath(c.mimeType)
        db.close()
        recyclerView?.let { r ->
            var a = r.adapter
            val t = a as GalleryAdapter
            // removeItem only rebuilds the adapter's list and sends no change event, so the notify
            // call below is needed to redraw the grid.
            t.removeItem(toRemove)
            a.notifyDataSetChanged()
        }
    }

    /**
     * Only OK deletes the item; Cancel has a null listener and just dismisses the dialog.
     */
    fun showRemoveDialog(item: MediaStoreData) {
        val builder = AlertDialog.Builder(requireActivity(),
            R.style.AppCompatAlertDialogStyle)
            .setMessage(R.string.remove_only_list)
            .setPositiveButton(android.R.string.ok) { iface, _: Int ->
                deleteItem(item)
            }
            .setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    fun openItem(item: MediaStoreData) {
        // An item without a uri cannot be opened, so nothing happens.
        val uri = item.uri ?: return
        val intent = Intent(requireContext(), PhotosActivity::class.java).apply {
            putExtra("g_uri", uri)
            // Passes the item's mimeType field under this key; deleteItem uses the same field as
            // its delete key.
            putExtra("g_db_uri", item.mimeType)
        }

        requireActivity().startActivity(intent)
    }
}
