/*
 * Mirrors the picture horizontally. The flip button only toggles the preview flag of
 * SurfaceViewFlip. OK then rewrites the base and draw bitmaps in place, mirrors the face data to
 * match, clears the preview flag and records an undo step. Back, or OK without a pending flip,
 * resets the preview and returns to the Home toolbox. While the view model is busy, input is
 * ignored.
 */
package flip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.editor.BaseFragment
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.flip.SurfaceViewFlip

/** Horizontal mirror: the flip button previews it, OK mirrors the bitmaps and the face data and saves an undo step. */
class FlipFragment : BaseFragment(), View.OnClickListener {
    /**
     * Null when the surface is of another type, which makes onClick do nothing.
     */
    private val flipView get() = surfaceView as? SurfaceViewFlip

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, R.layout.fragment_flip, R.id.surface_flip, R.id.toolbox_flip) ?: return null
        for (id in intArrayOf(R.id.flip_linbtn_back, R.id.flip_linbtn_flip, R.id.flip_linbtn_ok)) view.findViewById<View>(id).setOnClickListener(this)
        setBusy(false)
        return view
    }

    override fun onFirstStart() {}

    override fun initViews() {
        if (viewModel.isBusy) return
        // Drops any unconfirmed preview flip so the screen shows the real bitmap again.
        flipView?.let { if (it.flip) it.toggleFlip() }
        requestChangeToolBox(R.id.toolbox_flip, ProcessActivity.FragmentName.Home)
    }

    private fun mirror(b: Bitmap) {
        // The pixels are copied first because the bitmap is both the source and the target of the
        // draw; a null config falls back to ARGB_8888.
        val copy = b.copy(b.config ?: Bitmap.Config.ARGB_8888, false)
        // Scaling by -1 about the centre line maps x to width - x, e.g. x = 10 in a 100 px bitmap
        // goes to 90.
        val m = Matrix().apply { postScale(-1f, 1f, b.width / 2f, b.height / 2f) }
        b.eraseColor(0)
        Canvas(b).drawBitmap(copy, m, null)
        copy.recycle()
    }

    override fun onClick(v: View?) {
        if (viewModel.isBusy) return
        val s = flipView ?: return
        when (v?.id) {
            R.id.flip_linbtn_back -> initViews()
            R.id.flip_linbtn_flip -> s.toggleFlip()
            R.id.flip_linbtn_ok -> {
                val base = s.mBitmapBase ?: return
                val draw = s.mBitmapDraw ?: return
                // Without a pending flip, OK only leaves the tool.
                if (!s.flip) return initViews()
                mirror(base); mirror(draw)
                viewModel.getFaceResult()?.let { face ->
                    face.flipHorizontal(base.width)
                    face.buildOutline()
                    resetFaceData()
                }
                // The bitmaps now hold the mirrored pixels, so the preview flag is cleared to
                // avoid showing a second flip.
                s.toggleFlip()
                viewModel.clearAllFiles(requireContext())
                viewModel.saveUndoStep(requireContext(), getString(R.string.tb_flip), base, draw)
                initViews()
            }
        }
    }
}
