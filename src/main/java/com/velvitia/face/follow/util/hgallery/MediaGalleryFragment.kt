/*
 * Shows a device media picker as two stacked lists: a vertical folder list and a 4-column grid of
 * one folder's media, with mode recording which list is visible. Tapping a folder switches to the
 * grid, refills mediaItems with a back item followed by that folder's media, and refreshes the
 * grid. Tapping the back item returns to the folder list; tapping any other grid cell passes that
 * item's uri and bucket name to returnPickedUri. onCreateView must run before anything else,
 * because it sets config (read with !! while building both lists) and rootView (without which the
 * fade helper does nothing).
 */
package com.velvitia.face.follow.util.hgallery

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.velvitia.face.follow.R
import app.gallery2.BaseGalleryFragment2
import app.gallery.GalleryAdapter
import app.gallery3.ItemClickListener as RecyclerItemClickListener
import com.velvitia.face.follow.ui.gallery.MediaStoreData
import app.gallery2.PickerConfig
import app.glide.GlideApp

class MediaGalleryFragment : BaseGalleryFragment2() {

    /**
     * Both lists are found once in onCreateView and kept here for click handlers and page
     * refreshes.
     */
    var gridView: RecyclerView? = null
    var directoryView: RecyclerView? = null
    var rootView: ViewGroup? = null

    // 当前选中文件夹
    var currentFolder: String = ""

    // 数据列表：二级目录网格（首项为返回一级目录的 root 项，其后为当前文件夹中的媒体）
    var mediaItems: ArrayList<MediaStoreData> =
        ArrayList()

    // 当前模式：0 = 一级目录，1 = 二级目录
    var mode: Int = MODE_DIRECTORY

    companion object {
        const val MODE_DIRECTORY = 0
        const val MODE_GRID = 1
    }

    // 切换到二级目录模式
    private fun showGridMode() {
        // With no fragment view there is nothing to fade, so mode is also left unchanged.
        if (view == null) {
            return
        }
        mode = MODE_GRID

        setItemVisibleAnimated(R.id.fd_recyc_grid, true)
        setItemVisibleAnimated(R.id.fd_recyc_directory, false)
    }

    // 切换回一级目录模式
    private fun showDirectoryMode() {
        if (view == null) {
            return
        }
        mode = MODE_DIRECTORY
        setItemVisibleAnimated(R.id.fd_recyc_grid, false)
        setItemVisibleAnimated(R.id.fd_recyc_directory, true)
    }

    private fun setupGridAdapter() {
        val mediaView =
            gridView ?: return

        // One Glide request manager, tied to the activity, serves both the adapter and the
        // preloader.
        val glide =
            GlideApp.with(
                requireActivity()
            )
        // 创建 GalleryAdapter
        val adapter =
            GalleryAdapter(
                requireActivity(),
                requireContext(),
                mediaItems,
                glide
            )
        adapter.setHasStableIds(true)
        // Each grid lookup goes through the adapter, so position 0 is the root entry that
        // loadMediaItems always puts first.
        adapter.showBackItem = true

       // 创建预加载器
        val preloader =
           RecyclerViewPreloader(
                glide,
                 adapter,
                adapter,
                4
            )

         // 添加预加载监听器
         mediaView.addOnScrollListener(preloader)

         // 设置 RecyclerView
         mediaView.adapter = adapter
    }

    /** 栏目 2：二级目录网格 **/
    private fun  setupGridView(
         parent: ViewGroup
    ) {
        gridView =
            parent.findViewById<View>(R.id.fd_recyc_grid) as RecyclerView

        // Four columns here; the preloader below also asks for up to 4 items ahead while
        // scrolling.
        gridView!!.setLayoutManager(
            GridLayoutManager(
                activity,
                4
            ).apply { orientation = RecyclerView.VERTICAL }
        )

        gridView!!.setHasFixedSize(true)
        gridView!!.addOnItemTouchListener(
            RecyclerItemClickListener(
                activity,
                gridView!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Runs on every tap, including taps on the back cell.
                        onGalleryItemClick()
                        // Position 0 is the root item, so it acts as the back button.
                        if (position == 0) {
                            showDirectoryMode()
                        } else {
                            val adapter =
                                gridView!!.adapter as GalleryAdapter?
                            if (adapter != null && position >= 0 && position < adapter.itemCount) {
                                // 从 GalleryAdapter 获取选中的媒体
                                val item = adapter.getItem(position)
                                // A null item is ignored and nothing is returned.
                                item?.let {
                                    returnPickedUri(
                                        1,
                                        item.uri,
                                        item.bucketName
                                    )
                                }
                            }
                        }
                    }

                    override fun onItemLongClick(view: View?, position: Int) {
                    }
                })
        )
        // Must come after gridView is assigned, since setupGridAdapter returns early when it is
        // null.
        setupGridAdapter()
    }

    /**
     * Sets visibility directly, without fading, so a freshly built view matches mode as soon as it
     * appears.
     */
    private fun applyModeVisibility(parent: ViewGroup) {
        when (mode) {
            MODE_DIRECTORY -> {
                parent.findViewById<View>(R.id.fd_recyc_grid).visibility = View.GONE
                parent.findViewById<View>(R.id.fd_recyc_directory).visibility =
                    View.VISIBLE
            }
            MODE_GRID -> {
                parent.findViewById<View>(R.id.fd_recyc_grid).visibility = View.VISIBLE
                parent.findViewById<View>(R.id.fd_recyc_directory).visibility = View.GONE
            }
        }
    }

    /**
     * Clears and refills the same list object and never reassigns it, so the list given to the
     * grid adapter is the one that changes. For example, if the folder is Camera and three of five
     * media items have that bucket name, the list ends with four entries: root, then the three
     * matches in source order.
     */
    private fun loadMediaItems(folder: String?) {
        mediaItems.clear()
        mediaItems.add(MediaStoreData(0L, Uri.EMPTY, "root", "", 0L, 0L, 0,
            MediaStoreData.MediaType.IMAGE))

        // A null or empty folder leaves only the root item, so the grid shows just the back cell.
        if (folder == null || folder.isEmpty()) {
            return
        }
        // If there is no media list, the root item stays in place and the function stops.
        val allMedia = this.config!!.getAllMedia() ?: return
        for (i in allMedia) {
            if (folder == i.bucketName) {
                val image = MediaStoreData(i)
                mediaItems.add(image)
            }
        }
    }

    /**
     * The folder list, refilled in place on every reload, is always refreshed; the grid only when
     * shown.
     */
    override fun onPageSelected(selected: Boolean) {
        directoryView?.adapter?.notifyDataSetChanged()
        if (mode == MODE_GRID) {
            gridView?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so every fragment of that activity gets the same PickerConfig;
        // it must be set before the setup calls below read it.
        config = ViewModelProvider(requireActivity())[PickerConfig::class.java]

        val view = inflater.inflate(
            R.layout.fragment_hg_directory,
            container,
            false
        ) as ViewGroup

        // 栏目 1：一级目录
        setupDirectoryView(view)
        // 栏目 2：网格文件
        setupGridView(view)
        // 应用当前模式的显隐
        applyModeVisibility(view)

        // Assigned only after setup, so fade calls made before this point do nothing.
        rootView = view
        return view
    }

    fun setItemVisibleAnimated(id: Int, visible: Boolean) {
        val root = rootView ?: return
        val v = root.findViewById<View>(id)

        if (visible) {
            // A fade-out still running keeps the view VISIBLE, so it is cancelled first. A fade-in
            // continues from the current alpha rather than restarting.
            v.animate().cancel()
            if (v.visibility == View.VISIBLE && v.alpha == 1f) return
            if (v.visibility != View.VISIBLE) v.alpha = 0f
            v.visibility = View.VISIBLE
            v.animate().alpha(1f).setDuration(200).start()
        } else {
            // Already hidden, so no fade is started.
            if (v.visibility == View.GONE) return
            // A hide always fades from full opacity, even if a fade-in was only partly done.
            v.alpha = 1f
            v.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction { v.visibility = View.GONE }
                .start()
        }
    }

    fun setupDirectoryView(view: View) {
        // Runs once per view: later calls for the same view keep its directoryView and adapter.
        if (directoryView == null || directoryView !== view.findViewById<RecyclerView>(R.id.fd_recyc_directory)) {
            directoryView = view.findViewById(R.id.fd_recyc_directory)

            // 创建一级目录适配器
            val adapter = MaskAdapter(requireContext(), this.config!!.getFolders())
            adapter.setOnItemClickListener(object : MaskAdapter.ItemListener {
                override fun onItemPressed(position: Int, aView: View) {

                }

                override fun onItemClick(position: Int, view: View) {
                    // Position -1 is dropped before it is used to index the folder list.
                    if (position == -1) {
                        return
                    }
                    val config = this@MediaGalleryFragment.config ?: return
                    // The folder is read from config at click time, while the adapter was built
                    // from the folder list as it was at setup.
                    val folder = config.getFolders()[position]
                    // The grid is made visible first, then filled, then refreshed; currentFolder
                    // is updated last.
                    showGridMode()
                    loadMediaItems(folder.folder)
                    // Needed because loadMediaItems changes the list in place without telling the
                    // adapter.
                    gridView?.adapter?.notifyDataSetChanged()
                    currentFolder = folder.folder
                }
            })
            directoryView?.adapter = adapter
            directoryView?.layoutManager = LinearLayoutManager(context).apply {
                orientation = RecyclerView.VERTICAL
            }
        }
    }
}
