/*
 * Runs the free-warp tool screen by wiring the toolbox buttons, the strength seek bar and a
 * touch-forwarding button to a SurfaceViewFreeWarp, which it starts with itself as the
 * FreeWarpCallback. Tool buttons pick one of four warp modes and highlight the chosen button,
 * while undo and commit act on the surface's mesh history and bitmaps. Committing copies the
 * surface's final bitmap into its base and draw bitmaps, rebuilds face data when previewing, saves
 * an undo step and returns to the home toolbox. The view model's busy flag gates clicks and the
 * back action while a commit runs.
 */
package com.velvitia.face.follow.ui.freewarp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import app.editor.BaseFragment
import app.alrilin.FaceShape
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import warp.FreeWarpCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentFreeWarp : BaseFragment(), View.OnClickListener, FreeWarpCallback {
    val TAG: String = AppSettings.buildTag(
        FragmentFreeWarp::class.java
    )

    /**
     * This is null when there is no surface or it is another kind of view, so callers such as
     * SeekListener act through safe calls.
     */
    val warp: SurfaceViewFreeWarp?
        get() {
            if (surfaceView == null) return null
            if (surfaceView is SurfaceViewFreeWarp) {
                return surfaceView as SurfaceViewFreeWarp
            }
            return null
        }

    var seekBar: SeekBar? = null
    /**
     * The initial seek bar position is set in onCreateView before the listener is attached, so it
     * does not reach onDataChanged.
     */
    val defaultProgress = 30

    /**
     * Does nothing while isBusy is set; otherwise returns to the home toolbox.
     */
    override fun initViews() {
        val mvm = viewModel!!
        if (mvm.isBusy) {
            return
        }
        requestChangeToolBox(R.id.toolbox_freewarp, ProcessActivity.FragmentName.Home)
    }

    override fun onFirstStart() {
        val view = rootView
        if (view != null) {
            val moveCircle = view.findViewById<View?>(R.id.freewarp_linbtn_move_circle)
            if (moveCircle != null) moveCircle.setBackgroundResource(R.drawable.selector_process_toolbtn_select)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // createView is given the layout plus the surface and toolbox ids, and the button wiring
        // below runs only if it returns a view.
        val view: View? = createView(
            inflater!!,
            container,
            R.layout.fragment_freewarp,
            R.id.surface_freewarp,
            R.id.toolbox_freewarp
        )
        if (view != null) {
            view.findViewById<View>(R.id.freewarp_linbtn_undo).setOnClickListener(this)
            view.findViewById<View>(R.id.freewarp_linbtn_back)
                .setOnClickListener(this)
            view.findViewById<View>(R.id.freewarp_linbtn_move_circle)
                .setOnClickListener(this)
            view.findViewById<View>(R.id.freewarp_linbtn_zoom_circle)
                .setOnClickListener(this)
            view.findViewById<View>(R.id.freewarp_linbtn_move_circle_fix)
                .setOnClickListener(this)
            view.findViewById<View>(R.id.freewarp_linbtn_zoom_circle_fix)
                .setOnClickListener(this)
            view.findViewById<View>(R.id.freewarp_linbtn_ok)
                .setOnClickListener(this)

            val mvm = viewModel
            if (mvm != null) {
                val seekBar_ = view.findViewById<SeekBar>(R.id.freewarp_seekbar)
                seekBar = seekBar_
                if (seekBar_ != null) seekBar_.setProgress(defaultProgress)
                if (seekBar != null) seekBar!!.setOnSeekBarChangeListener(SeekListener(mvm, this))

                // touches on the ab button are forwarded and the surface is redrawn
                view.findViewById<View>(R.id.freewarp_linbtn_ab)
                    .setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                            if (event == null) return false
                            handleTouchEvent(event)
                            warp?.invalidate()
                            return false
                        }
                    })
            }
        }
        // The surface is started with this fragment as its callback, and busy is cleared, even
        // when no view was made.
        val surfaceView_ = surfaceView as? SurfaceViewFreeWarp
        surfaceView_?.start(this)
        setBusy(false)

        return view
    }

    fun selectTool(id: Int, mode: Int) {
        val view = rootView
        if (view == null) return

        // Buttons are compared by id. For example, choosing freewarp_linbtn_zoom_circle_fix gives
        // that button the select background and resets the other three, and then the surface
        // switches to the matching mode.
        val ids = arrayListOf(
            R.id.freewarp_linbtn_move_circle, R.id.freewarp_linbtn_zoom_circle,
            R.id.freewarp_linbtn_move_circle_fix, R.id.freewarp_linbtn_zoom_circle_fix
        )
        val len = ids.size
        for (i in 0..<len) {
            val btn_res = ids[i]
            if (btn_res == null || id != btn_res) {
                view.findViewById<View>(ids[i]).setBackgroundResource(R.drawable.selector_process_toolbtn)
            } else {
                view.findViewById<View>(ids[i]).setBackgroundResource(R.drawable.selector_process_toolbtn_select)
            }
        }

        warp?.setCurrentMode(mode)
    }

    override fun onClick(view: View?) {
        var mvm = viewModel
        // Clicks are ignored while isBusy is set.
        if (mvm != null && mvm.isBusy) return

        val id = view?.getId()
        // Back goes through initViews, which returns to the home toolbox. The tool buttons map to
        // modes as follows: move to push, zoom to shrink, move fix to pull, and zoom fix to
        // enlarge.
        if (id != null && id == R.id.freewarp_linbtn_back) {
            initViews()
        } else if (id != null && id == R.id.freewarp_linbtn_move_circle) {
            selectTool(view!!.getId(), SurfaceViewFreeWarp.modePush)
        } else if (id != null && id == R.id.freewarp_linbtn_zoom_circle) {
            selectTool(view!!.getId(), SurfaceViewFreeWarp.modeShrink)
        } else if (id != null && id == R.id.freewarp_linbtn_move_circle_fix) {
            selectTool(view!!.getId(), SurfaceViewFreeWarp.modePull)
        } else if (id != null && id == R.id.freewarp_linbtn_zoom_circle_fix) {
            selectTool(view!!.getId(), SurfaceViewFreeWarp.modeEnlarge)
        } else if (id != null && id == R.id.freewarp_linbtn_undo) {
            undoLast()
        } else if (id != null && id == R.id.freewarp_linbtn_ok) {
            commitChanges()
        }
    }

    fun undoLast() {
        val warp = surfaceView as? SurfaceViewFreeWarp
        if (warp == null) return
        // Undo calls commitWarp and refreshes the surface, and a result of 0 hides the undo
        // button.
        val result = warp.commitWarp()
        refreshSurface()
        if (result == 0) {
            setUndoVisible(false)
        }
    }

    fun commitChanges() {
        val freeWarp = surfaceView as? SurfaceViewFreeWarp
        if (freeWarp == null) {
            return
        }

        val base = freeWarp.mBitmapBase
        if (base == null) return
        val draw = freeWarp.mBitmapDraw
        if (draw == null) return
        val preview: Bitmap? = freeWarp.mBitmapFinal

        // With no mesh history there is nothing to save, so this only returns to the home toolbox.
        if (freeWarp.listMeshHistory.isEmpty()) {
            requestChangeToolBox(R.id.toolbox_freewarp, ProcessActivity.FragmentName.Home)
            return
        }

        // The final bitmap is drawn at the origin over both base and draw, so the undo step saved
        // below holds the warped result. Without a final bitmap, both are saved unchanged.
        if (preview != null) {
            val canvas = Canvas(base)
            canvas.drawBitmap(preview, 0f, 0f, null)
            val canvas2 = Canvas(draw)
            canvas2.drawBitmap(preview, 0f, 0f, null)
        }

        // Busy is set before the save, so clicks and seek bar callbacks are ignored until
        // setBusy(false, true) below.
        setBusy(true, true)
        // the result is stored from a coroutine that switches to the main thread
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            withContext(Dispatchers.Main) {
                val mvm = viewModel
                // create landmarks and outline for results
                if (viewModel!!.isPreviewing) {
                    val copiedLandmarks = freeWarp.landmarksFaceApply
                    mvm!!.faceResult?.initFromLandmarks(
                        copiedLandmarks, base.width, base.height
                    )
                    mvm.faceResult?.buildOutline()
                    mvm.faceResult?.faceData?.second?.let {
                        mvm.skinResult = null
                        mvm.skinResult = FaceShape(it)
                    }
                }

                // If the fragment has lost its context, the rest of this block is skipped.
                if (this@FragmentFreeWarp.context == null) return@withContext
                // Existing files are cleared before the new undo step is saved with the touch-warp
                // label and both bitmaps.
                mvm!!.clearAllFiles(requireContext())
                mvm!!.saveUndoStep(
                    requireContext(),
                    resources.getString(R.string.tb_touchwarp),
                    base,
                    draw
                )

                setBusy(false, true)
                requestChangeToolBox(R.id.toolbox_freewarp, ProcessActivity.FragmentName.Home)
            }
        }
    }

    override fun setUndoVisible(visible: Boolean) {
        val view = rootView
        if (view == null) {
            return
        }
        // INVISIBLE keeps the button's layout space, so the other toolbox buttons do not shift.
        if (visible) view.findViewById<View>(R.id.freewarp_linbtn_undo).visibility = View.VISIBLE
        else view.findViewById<View>(R.id.freewarp_linbtn_undo)
            .setVisibility(View.INVISIBLE)
    }
}
