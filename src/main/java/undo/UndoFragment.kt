package undo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alrilin.FaceInfoBundle
import app.editor.BaseFragment
import app.gallery3.ItemClickListener
import app.undo.UndoAdapter
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.undo.SurfaceViewUndo

/** Undo history: tapping a step previews it, OK restores it (and moves it to the front of the history). */
class UndoFragment : BaseFragment(), View.OnClickListener {
    private var alriLin: FaceInfoBundle? = null
    private var adapter: UndoAdapter? = null
    private val undoView get() = surfaceView as? SurfaceViewUndo

    fun getAlriLin(): FaceInfoBundle? = alriLin
    fun setAlriLin(bundle: FaceInfoBundle?) { alriLin = bundle }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, R.layout.fragment_undo, R.id.surface_undo, R.id.toolbox_undo) ?: return null
        for (id in intArrayOf(R.id.undo_linbtn_back, R.id.undo_linbtn_ok)) view.findViewById<View>(id).setOnClickListener(this)
        val rv = view.findViewById<RecyclerView>(R.id.undo_recycler)
        rv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        adapter = UndoAdapter(requireContext(), viewModel.undoHistory)
        rv.adapter = adapter
        rv.addOnItemTouchListener(ItemClickListener(requireContext(), rv, object : ItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) = selectStep(position)
            override fun onItemLongClick(view: View?, position: Int) {}
        }))
        setBusy(false)
        return view
    }

    override fun onFirstStart() {
        undoView?.undo()
        adapter?.selectedPosition = 0
        adapter?.notifyDataSetChanged()
    }

    override fun initViews() {
        if (viewModel.isBusy) return
        // A step only previewed leaves the shown bitmap as it was (OK has made it the base).
        undoView?.let { s -> s.mBitmapBase?.let { b -> s.mBitmapDraw?.let { Canvas(it).drawBitmap(b, 0f, 0f, null) } } }
        requestChangeToolBox(R.id.toolbox_undo, ProcessActivity.FragmentName.Home)
    }

    private fun selectStep(position: Int) {
        val s = undoView ?: return
        val entry = viewModel.undoHistory.getOrNull(position) ?: return
        val opts = BitmapFactory.Options().apply { inMutable = true; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bmp = BitmapFactory.decodeFile(entry.absolutePath, opts) ?: return
        s.applyUndoItem(entry, bmp)
        bmp.recycle()
        adapter?.selectedPosition = position
        adapter?.notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        if (viewModel.isBusy) return
        when (v?.id) {
            R.id.undo_linbtn_back -> initViews()
            R.id.undo_linbtn_ok -> {
                undoView?.saveState()
                viewModel.clearAllFiles(requireContext())
                resetFaceData()
                adapter?.let { if (it.selectedPosition > 0) viewModel.moveUndoToFront(it.selectedPosition) }
                initViews()
            }
        }
    }
}
