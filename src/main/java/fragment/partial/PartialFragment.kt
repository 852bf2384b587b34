/*
 * Hosts the face-part tuning tool box: a horizontal list of eight face parts selects which part
 * the SurfaceViewPartial edits, and four column/row buttons warp that part. onCreateView wires the
 * buttons and builds the list through setupRecycler, which creates the FacePartAdapter and fills
 * it with populateFaceParts. A list tap passes the item's index to applyFaceControlMode, which
 * shows the control box and redraws the surface. OK resets the part mode, saves an undo step from
 * the surface bitmaps and returns to Home, while cancel goes through initViews. Every click path
 * is ignored while the view model reports busy.
 */
package fragment.partial

import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.editor.BaseFragment
import app.alrilin.FaceShape
import app.gallery3.ItemClickListener
import app.gallery3.RecyclerSelector
import app.gallery3.SelectionHolder
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.partial.SurfaceViewPartial
import com.velvitia.face.follow.util.AppSettings

/**
 * Fragment for tuning single face parts. The user selects a face part
 * (left eye, right eye, nose, mouth, chin, cheek, face, forehead) from the list
 * and then adjusts it with the column/row buttons of SurfaceViewPartial.
 */
class PartialFragment : BaseFragment(), OnClickListener {
    var faceData: FaceShape? = null
    var column = 0
    var row = 0
    var faceControlMode = -1

    /**
     * Returns the base surface only when it is a SurfaceViewPartial and null otherwise, so each
     * call made through it does nothing on any other surface type.
     */
    val surfaceView2: SurfaceViewPartial?
        get() = surfaceView as? SurfaceViewPartial
    val logTag: String = AppSettings.buildTag(PartialFragment::class.java)

    /**
     * Holds the face part [RecyclerView] and its [FacePartAdapter].
     */
    open class AdapterHolder : RecyclerSelector<FacePartAdapter>()

    var adapterHolder: AdapterHolder = AdapterHolder()

    // Face control mode constants
    object FaceControlConstants {
        // NONE equals the -1 that the OK branch of onClick and initViews pass to
        // setCurrentFaceControlMode when no part is being edited, and the starting value of
        // faceControlMode.
        const val NONE = -1
        const val LEFT_EYE = 0
        const val RIGHT_EYE = 1
        const val NOSE = 2
        const val MOUTH = 3
        const val CHIN = 4
        const val CHEEK = 5
        const val FACE = 6
        const val FOREHEAD = 7

        // Warp modes for the column/row buttons
        const val MODE_INC_COL = 0
        const val MODE_INC_ROW = 1
        const val MODE_DEC_COL = 2
        const val MODE_DEC_ROW = 3
        const val MODE_LAST = 3
    }

    /**
     * Returns without change while no adapter exists, so setupRecycler must create the adapter
     * before calling this. The first argument of each setItem call follows the part constants in
     * order, LEFT_EYE 0 through FOREHEAD 7.
     */
    fun populateFaceParts() {
        val adapter = adapterHolder.adapter?: return
        adapter.setItem(0, R.drawable.icon40_fc_leye, "LeftEye")
        adapter.setItem(1, R.drawable.icon40_fc_reye, "RightEye")
        adapter.setItem(2, R.drawable.icon40_fc_nose, "Nose")
        adapter.setItem(3, R.drawable.icon40_fc_mouth, "Mouth")
        adapter.setItem(4, R.drawable.icon40_fc_chin, "Chin")
        adapter.setItem(5, R.drawable.icon40_fc_cheek, "Cheek")
        adapter.setItem(6, R.drawable.icon40_fc_face, "Face")
        adapter.setItem(7, R.drawable.icon40_fc_forehead, "Forehead")
    }

    /**
     * Returns early when the fragment has no context or activity, leaving the list without an
     * adapter. The adapter is attached to the RecyclerView before centerRecyclerView runs, and the
     * click listener is added last.
     */
    fun setupRecycler(view: View) {
        val ctx = context ?: return
        val act = activity ?: return
        val recyclerView = view.findViewById<RecyclerView>(R.id.partial_recyc_partial)
        adapterHolder.recyclerView = recyclerView
        val items = ArrayList<SelectionHolder>()
        adapterHolder.adapter = FacePartAdapter(
            ctx,
            R.layout.list_item_partial,
            R.id.listpartial_iv,
            R.id.listpartial_tv,
            items
        )
        populateFaceParts()
        val rv = adapterHolder.recyclerView?: return
        rv.adapter = adapterHolder.adapter
        adapterHolder.centerRecyclerView(act.windowManager, ctx)
        rv.addOnItemTouchListener(ItemClickListener(ctx, rv, object : ItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val h = viewModel?: return
                val a = adapterHolder.adapter?: return
                // Item clicks are ignored while isBusy() returns true; onClick and
                // initViews use the same check.
                if (h.isBusy()) {
                    return
                }
                // Positions outside 0 until itemCount are dropped. The mode applied is the item's
                // index, not the raw position, and the adapter's selected position is updated only
                // after the surface mode has changed.
                if (position < a.itemCount && position >= 0) {
                    val g = a.getItem(position)?: return
                    applyFaceControlMode(g.index)
                    adapterHolder.updateItemWidth()
                    rv.smoothScrollToPosition(position)
                    a.setSelectedPosition(position)
                }
            }

            override fun onItemLongClick(view: View?, position: Int) {

            }
        }))
    }

    /**
     * Shows the control box if it is hidden, then sets the mode and redraws only when the surface
     * is a SurfaceViewPartial. Unlike updateFaceControlMode, the box is still shown when there is
     * no such surface.
     */
    fun applyFaceControlMode(mode: Int) {
        val v = rootView?: return
        if (v.findViewById<View>(R.id.partial_lin_facecontrolbox).visibility == View.GONE) {
            v.findViewById<View>(R.id.partial_lin_facecontrolbox).visibility =
                View.VISIBLE
        }

        surfaceView2?.let {
            it.setCurrentFaceControlMode(mode)
            it.onFrameUpdate()
            it.invalidate()
        }
    }

    /**
     * Sets the mode without calling onFrameUpdate or invalidate, and returns before it touches the
     * control box when the surface is not a SurfaceViewPartial.
     */
    fun updateFaceControlMode(mode: Int) {
        val v = rootView?: return
        val surface = surfaceView2?: return
        if (v.findViewById<View>(R.id.partial_lin_facecontrolbox).visibility == View.GONE) {
            v.findViewById<View>(R.id.partial_lin_facecontrolbox).visibility =
                View.VISIBLE
        }
        surface.setCurrentFaceControlMode(mode)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = createView(
            inflater, container,
            R.layout.fragment_partial, R.id.surface_partial,
            R.id.toolbox_partial
        )
        if (view != null) {
            view.findViewById<View?>(R.id.partial_linbtn_partial_cancel)?.setOnClickListener(this)
            view.findViewById<View?>(R.id.partial_linbtn_partial_ok)?.setOnClickListener(this)

            view.findViewById<View?>(R.id.partial_linbtn_inc_col)?.setOnClickListener(this)
            view.findViewById<View?>(R.id.partial_linbtn_inc_row)?.setOnClickListener(this)
            view.findViewById<View?>(R.id.partial_linbtn_dec_col)?.setOnClickListener(this)
            view.findViewById<View?>(R.id.partial_linbtn_dec_row)?.setOnClickListener(this)
            setupRecycler(view)
        }

        // This runs even when createView returned null and no listeners were wired.
        surfaceView2?.applyDeformation()

        setBusy(false, false)
        return view
    }

    override fun onDestroyView() {
        // The RecyclerView is detached from its adapter before both references are dropped and
        // super.onDestroyView() runs.
        adapterHolder.recyclerView?.adapter = null
        adapterHolder.recyclerView = null
        adapterHolder.adapter = null
        super.onDestroyView()
    }

    override fun onClick(view: View?) {
        if (viewModel.isBusy()) {
            return
        }
        // Every button, cancel included, does nothing unless the surface is a SurfaceViewPartial.
        val surface = surfaceView as? SurfaceViewPartial?: return
        when (view?.getId()) {
            R.id.partial_linbtn_partial_cancel -> {
                initViews()
            }

            R.id.partial_linbtn_inc_col -> {
                surfaceView2?.warpFace(FaceControlConstants.MODE_INC_COL)
            }

            R.id.partial_linbtn_inc_row -> {
                surfaceView2?.warpFace(FaceControlConstants.MODE_INC_ROW)
            }

            R.id.partial_linbtn_dec_col -> {
                surfaceView2?.warpFace(FaceControlConstants.MODE_DEC_COL)
            }

            R.id.partial_linbtn_dec_row -> {
                surfaceView2?.warpFace(FaceControlConstants.MODE_DEC_ROW)
            }

            R.id.partial_linbtn_partial_ok -> {
                // The part mode is cleared to -1 and the frame updated before the bitmaps are read
                // for the undo step.
                resetFaceData()

                surfaceView2?.setCurrentFaceControlMode(-1)
                surfaceView2?.onFrameUpdate()
                // Save to Undo system
                val baseBitmap = surface.mBitmapBase ?: return
                val drawBitmap = surface.mBitmapDraw ?: return
                viewModel.saveUndoStep(
                    requireContext(),
                    resources.getString(R.string.tb_partialtuning), baseBitmap, drawBitmap
                )
                viewModel.releaseMaskTool()
                requestChangeToolBox(R.id.toolbox_partial, ProcessActivity.FragmentName.Home)
            }
        }
    }

    /**
     * Used as the cancel path. It calls applyFaceData, clears the part mode to -1, redraws and
     * returns to Home without saving an undo step, and it does nothing while the view model is
     * busy.
     */
    override fun initViews() {
        if (viewModel.isBusy()) {
            return
        }
        applyFaceData()
        surfaceView2?.setCurrentFaceControlMode(-1)
        surfaceView2?.onFrameUpdate()
        requestChangeToolBox(R.id.toolbox_partial, ProcessActivity.FragmentName.Home)
    }

    /**
     * Only refreshes the surface frame; the surface's own type is not checked here.
     */
    override fun onFirstStart() {
        surfaceView?.onFrameUpdate()
    }
}
