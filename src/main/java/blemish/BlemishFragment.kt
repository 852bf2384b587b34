package blemish

import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import app.consent.PrefStore
import app.editor.BaseFragment
import com.velvitia.face.follow.HelpActivity
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.blemish.BlemishCallback
import com.velvitia.face.follow.ui.blemish.SurfaceViewBlemish

/** Spot heal tool: each drag places a patch; undo drops the pending patch, OK bakes it and saves an undo step. */
class BlemishFragment : BaseFragment(), View.OnClickListener, BlemishCallback {
    private var sizeBar: SeekBar? = null
    private val blemish get() = surfaceView as? SurfaceViewBlemish

    fun getSizeProgressBar(): SeekBar? = sizeBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, R.layout.fragment_blemish, R.id.surface_blemish, R.id.toolbox_blemish) ?: return null
        for (id in intArrayOf(R.id.blemish_linbtn_back, R.id.blemish_linbtn_undo, R.id.blemish_linbtn_ok)) view.findViewById<View>(id).setOnClickListener(this)
        sizeBar = view.findViewById(R.id.blemish_seekbar)
        sizeBar?.progress = 50
        blemish?.setOnCallbackBlemish(this)
        onBlemishCommit(false)
        setBusy(false)
        return view
    }

    override fun onFirstStart() {
        blemish?.initBitmaps()
        refreshSurface()
        // The blemish tips (HelpActivity type 1) show once, as the face-point tip does.
        val pref = PrefStore(requireContext())
        if (!pref.getBoolean("help_blemish")) {
            pref.putBoolean("help_blemish", true)
            startActivity(Intent(requireContext(), HelpActivity::class.java).putExtra("helptype", 1))
        }
    }

    override fun initViews() {
        if (viewModel.isBusy) return
        // A patch not taken with OK leaves the shown bitmap (OK has baked it into the base).
        blemish?.let { s -> s.mBitmapBase?.let { b -> s.mBitmapDraw?.let { Canvas(it).drawBitmap(b, 0f, 0f, null) } } }
        requestChangeToolBox(R.id.toolbox_blemish, ProcessActivity.FragmentName.Home)
    }

    override fun onBlemishCommit(hasBlemish: Boolean) {
        rootView?.findViewById<View>(R.id.blemish_linbtn_undo)?.visibility = if (hasBlemish) View.VISIBLE else View.INVISIBLE
    }

    override fun onClick(v: View?) {
        if (viewModel.isBusy) return
        val s = blemish ?: return
        when (v?.id) {
            R.id.blemish_linbtn_back -> initViews()
            R.id.blemish_linbtn_undo -> { s.clearBlemish(); refreshSurface(); onBlemishCommit(false) }
            R.id.blemish_linbtn_ok -> {
                val base = s.mBitmapBase ?: return
                val draw = s.mBitmapDraw ?: return
                s.commitBlemish()
                viewModel.clearAllFiles(requireContext())
                viewModel.saveUndoStep(requireContext(), getString(R.string.tb_blemish), base, draw)
                initViews()
            }
        }
    }
}
