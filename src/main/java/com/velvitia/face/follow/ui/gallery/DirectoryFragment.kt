/*
 * Shows media in one layout in two modes: a list of directories, and a four-column grid of the
 * media in one chosen bucket. Tapping a directory fills mediaList with a back entry plus the view
 * model's media in that bucket, notifies the grid adapter built on that list and shows the grid.
 * Tapping grid position 0 goes back to the list. viewMode records which view is visible. Both
 * click handlers do nothing while the view model reports loading.
 */
package com.velvitia.face.follow.ui.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import app.gallery.DirectoryAdapter
import app.gallery.GalleryAdapter
import app.gallery.GalleryBaseFragment
import app.glide.GlideApp
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader as RecyclerPreloader
import app.gallery3.ItemClickListener

class DirectoryFragment : GalleryBaseFragment() {
    val logTag=AppSettings.buildTag(DirectoryFragment::class.java)

    var listView: ListView? = null
    var recyclerView: RecyclerView?=null
    var rootView: ViewGroup?=null

    val modeList = 0
    val modeGrid = 1
    var viewMode = modeList
    var bucketName=""
    var mediaList=mutableListOf<MediaStoreData>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root =
            inflater.inflate(R.layout.fragment_directory, container, false) as ViewGroup

        recyclerView=root.findViewById(R.id.fd_recyc_grid)
        // The grid view is found before the setup calls. applyViewMode runs last so that
        // visibility matches viewMode, which stays modeGrid if the view is recreated after a
        // bucket was opened.
        setupDirectoryList(root)
        setupRecyclerView(root)
        applyViewMode(root)
        rootView = root
        return root
    }

    private fun setupMediaGrid() {
        val rv= recyclerView ?: return
        val requests = GlideApp.with(this@DirectoryFragment)
        val act = requireActivity()
        val ctx = requireContext()
        val adapter = GalleryAdapter(
            act,
            ctx,
            mediaList,
            requests,
        )
        // This matches the placeholder entry that loadMediaForBucket puts at index 0 of mediaList.
        adapter.showBackItem=true

        // The adapter serves as both the preload model provider and the size provider, so Glide
        // loads up to 3 items beyond those visible while scrolling.
        rv.addOnScrollListener(
            RecyclerPreloader(
                requests,
                adapter,
                adapter,
                3
            )
        )
        rv.setAdapter(adapter)
    }

    private fun showMediaGrid() {
        viewMode=modeGrid

        // requireView throws if there is no view, so these are called only from click handlers on
        // the current layout.
        requireView().findViewById<View>(R.id.fd_listview_directory).setVisibility(View.GONE)
        requireView().findViewById<View>(R.id.fd_recyc_grid).setVisibility(View.VISIBLE)
    }

    private fun showDirectoryList() {
        viewMode=modeList
        requireView().findViewById<View>(R.id.fd_recyc_grid).setVisibility(View.GONE)
        requireView().findViewById<View>(R.id.fd_listview_directory).setVisibility(View.VISIBLE)
    }

    /**
     * Only the directory list is refreshed, and only while it is showing; the grid keeps its
     * contents until another directory is opened.
     */
    override fun onDataChanged(dataChanged: Boolean) {
        " ==> directoryFragment update dataChanged ${dataChanged}"
        if (viewMode==modeList) {
            val adapter = listView?.adapter
            if (adapter is DirectoryAdapter) {
                adapter.notifyDataSetChanged()
            }
        }
    }
    private fun setupDirectoryList(root: ViewGroup) {
        // Without an attached activity, no adapter or click listener is installed and the list
        // stays empty.
        val ctx = activity ?: return

        val adapter = DirectoryAdapter(
            ctx,
            R.layout.list_gallery_directory,
            R.id.gallery_list_tv,
            R.id.gallery_list_iv,
            getViewModel().getDirectories()
        )

        listView = null
        listView = root.findViewById<View>(R.id.fd_listview_directory) as ListView?
        listView?.setAdapter(adapter)

        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                if (getViewModel().isLoading()) return@OnItemClickListener
                val item = adapter.getItem(position) ?: return@OnItemClickListener
                val b = item.bucketName
                if (b.isNullOrEmpty()) {
                    return@OnItemClickListener
                }

                showMediaGrid()
                var bn=item.bucketName
                // The list is refilled before notifyDataSetChanged so that the grid reads the new
                // bucket's items; showMediaGrid above only changes visibility.
                loadMediaForBucket(bn)
                recyclerView?.adapter?.notifyDataSetChanged()
                bucketName=item.bucketName
            }
    }

    private fun loadMediaForBucket(bucket: String?) {
        // The list is cleared and the back entry added before the early returns, so a null media
        // list or an empty bucket leaves just that entry. For example, three media items in bucket
        // "Camera" give a list of size 4, with the items at positions 1 to 3.
        mediaList.clear()
        // Entry at position 0 leads back to the directory list
        mediaList.add(
            MediaStoreData(
                0L,
                null,
                "root",
                "",
                0L,
                0L,
                0,
                MediaStoreData.MediaType.IMAGE
            )
        )
        val all = getViewModel().getAllMedia() ?: return
        if (bucket.isNullOrEmpty()) return
        for (m in all) {
            val b = m.bucketName
            if (b.isNullOrEmpty()) continue
            if (m.bucketName == bucket) {
                val copy = MediaStoreData(m)
                mediaList.add(copy)
            }
        }

    }

    private fun setupRecyclerView(root:ViewGroup){
        recyclerView=root.findViewById(R.id.fd_recyc_grid)

        // Four columns that scroll vertically; the fixed-size hint tells RecyclerView that changes
        // to items do not resize the grid itself.
        val lm = GridLayoutManager(activity, 4)
        lm.setOrientation(LinearLayoutManager.VERTICAL)
        val rv=recyclerView ?: return
        rv.setLayoutManager(lm)
        rv.setHasFixedSize(true)
        val list=rv

                rv.addOnItemTouchListener(
                    ItemClickListener(
                        activity,
                        list,
                        object : ItemClickListener.OnItemClickListener {
                            override fun onItemClick(view: View?, position: Int) {
                                if (getViewModel().isLoading()) return
                                // Position 0 is the back entry, so it returns to the directory
                                // list instead of opening an item.
                                if (position==0){
                                    showDirectoryList()
                                    return
                                }

                                val adapter = list.getAdapter()
                                if (adapter is GalleryAdapter) {
                                    val item = adapter.getItem(position) ?: return

                                    onItemClicked(1, item)
                                }
                            }

                            override fun onItemLongClick(view: View?, position: Int) {
                            }
                        })
                )


        // This runs after the layout manager is set and relies on recyclerView being assigned
        // above.
        setupMediaGrid()
    }
    private fun applyViewMode(root: ViewGroup) {
        if (viewMode==modeList) {
            root.findViewById<View>(R.id.fd_recyc_grid).setVisibility(View.GONE)
            root.findViewById<View>(R.id.fd_listview_directory).setVisibility(View.VISIBLE)
        } else if (viewMode==modeGrid) {
            root.findViewById<View>(R.id.fd_recyc_grid).setVisibility(View.VISIBLE)
            root.findViewById<View>(R.id.fd_listview_directory).setVisibility(View.GONE)
        }
    }
}
