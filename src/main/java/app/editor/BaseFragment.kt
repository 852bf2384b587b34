/*
 * Serves as the shared base for editor fragments hosted by ProcessActivity. createView inflates a
 * layout, binds the surface view to the activity-scoped MainViewModel and the activity's source
 * and preview bitmaps, and can watch a toolbox view so its single-child LinearLayouts slide in
 * after first layout. Tool switches go through the view model's filter state after a delay: 150 ms
 * in requestChangeToolBox, or the slide animation time in closeToolboxAnimated. Face point editing
 * round-trips through FacePointActivity. The result handler reloads the face result, re-applies
 * the earlier contour offset, rebuilds the outline on a background dispatcher and then refreshes
 * the surface on the main thread.
 */
package app.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.IdRes
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.consent.AnimationHelper
import app.alrilin.FaceShape
import com.velvitia.face.follow.FacePointActivity
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only createView sets rootView, surfaceView and toolboxView. Until it runs, every
 * findViewById-based helper below does nothing because rootView is null.
 */
abstract class BaseFragment : Fragment() {


    var surfaceView : FaceWarpView? = null
    var rootView: View? = null
    var toolboxView: View? = null

    /**
     * Gates the slide animations. When false, slideInToolbox does nothing and closeToolboxAnimated
     * switches tools at once.
     */
    var isFadeInEnabled: Boolean = false
    open fun onAdInterstitialClosed(value:Int=0) {
    }
    abstract fun initViews()
    /** The back key; by default the same as the fragment's cancel. */
    open fun onBackPressed() = initViews()
    abstract fun onFirstStart()

    open fun onSetupDone() {
    }


    /**
     * requireActivity throws when the fragment is detached, and the cast throws if the host is not
     * a ProcessActivity.
     */
    val processActivity : ProcessActivity get() {
        return requireActivity() as ProcessActivity
    }

    /**
     * Returns null when detached or when the host activity is finishing. Delayed callers can then
     * skip their work instead of throwing as processActivity would.
     */
    fun getActivityOrNull(): ProcessActivity? {
        return if (activity!=null && (activity == null || !activity?.isFinishing!!)) {
            (activity as ProcessActivity)
        } else {
            null
        }
    }

    /**
     * Scoped to the activity, so state written by one editor fragment is seen by the next one
     * shown in the same activity.
     */
    val viewModel: MainViewModel by activityViewModels()

    var isInitialized = false
    /**
     * createView resets isInitialized, so onFirstStart runs once per inflated view. A plain stop
     * and start on the same view does not repeat it.
     */
    override fun onStart() {
        super.onStart()
        if (!isInitialized) {
            isInitialized = true
            onFirstStart()
        }
    }
    fun setBusy(prev: Boolean, fullScreen: Boolean = true) {
        // Skipped while the fragment is being removed or is detached, since processActivity would
        // throw without an activity.
        if (!isRemoving() && activity != null) {
            processActivity.requestSetBusy(prev, fullScreen)
        }
    }

    override fun onStop() {
        super.onStop()
    }
    fun toggleViewVisibility(@IdRes res:Int, show:Boolean) {
        // Does nothing when the id is missing, rootView is null or the fragment is detached.
        // Otherwise it hands the view to AnimationHelper.animateDown with the application context.
        val view = rootView?.findViewById<View>(res)
        if(view!=null){
            activity?.applicationContext?.let { AnimationHelper.animateDown(view, it, show) }
        }
    }
    fun toggleViewEnabled(@IdRes res:Int, show:Boolean){
        // Same lookup as toggleViewVisibility, but uses AnimationHelper.animateRight.
        val view = rootView?.findViewById<View>(res)
        if(view!=null){
            activity?.applicationContext?.let { AnimationHelper.animateRight(view, it, show) }
        }

    }

    fun toggleViewFade(@IdRes res:Int, show:Boolean){
        // Same lookup as toggleViewVisibility, but uses AnimationHelper.animateLeft.
        val view = rootView?.findViewById<View>(res)
        if(view!=null){
            activity?.applicationContext?.let { AnimationHelper.animateLeft(view, it, show) }
        }
    }

    fun resetView(@IdRes res:Int){
        // Same lookup as toggleViewVisibility, but calls AnimationHelper.playShake and takes no
        // show flag.
        val view = rootView?.findViewById<View>(res)
        if(view!=null){
            activity?.applicationContext?.let { AnimationHelper.playShake(view, it)}
        }
    }

    fun toggleViewGone(@IdRes res:Int, show:Boolean){
        val view = rootView?.findViewById<View>(res)
        if(view!=null){
            activity?.applicationContext?.let { AnimationHelper.animateUp(view, it, show)}
        }
    }


    fun onToolboxLaidOut(v: View?, left: Int, top: Int, right: Int, bottom: Int) {
        // The layout coordinates are ignored. The only effect is the slide-in, which still depends
        // on isFadeInEnabled.
        slideInToolbox(true)
    }


    fun handleTouchEvent(event: MotionEvent): Boolean {
        // Returning false while busy leaves the touch unconsumed. Otherwise every event is
        // consumed, and isCropped is true from finger down until finger up.
        if (viewModel.isBusy) {
            return false
        }
        // Masking with ACTION_MASK strips the pointer index, so a multi-touch event still matches
        // ACTION_DOWN or ACTION_UP here. ACTION_POINTER_DOWN stays a separate value and is
        // ignored.
        when (event.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                viewModel.isCropped = true
            }
            MotionEvent.ACTION_UP -> {
                viewModel.isCropped = false
            }
        }
        return true
    }

    fun requestChangeToolBox(hide_toolbox_id:Int, req_fragment_id: FragmentName){
        // Hides the toolbox and marks the activity busy without full-screen mode, then waits 150
        // ms in the view lifecycle scope. Destroying the view cancels the pending switch.
        toggleViewGone(hide_toolbox_id, false)
        setBusy(true, false)
        viewLifecycleOwner.lifecycleScope.launch {
            delay(150)
            withContext(Dispatchers.Main) {
                // The editor fragment is read again from the activity after the delay, so the step
                // acts on whichever fragment is current then, and is skipped if it is no longer
                // added.
                requireBaseFragment()?.let { changeToolBoxStep(it, req_fragment_id) }
            }
        }
    }
    /** The editor fragment now shown by the activity, or null when detached. */
    fun requireBaseFragment(): BaseFragment? = getActivityOrNull()?.getEditorFragment()

    /** Moves the toolbox from [from] to the tool [name], unless [from] has been removed meanwhile. */
    private fun changeToolBoxStep(from: BaseFragment, name: FragmentName) {
        if (from.isAdded) viewModel.getFilterState()?.onProcessResult(name)
    }

    fun setupTouchListener(rootView: View, @IdRes id: Int) {
        // The id must exist under the given view, because findViewById's result is used without a
        // null check.
        val targetView = rootView.findViewById<View>(id)
        targetView.setOnTouchListener { _, event -> handleTouchEvent(event) }
    }

    fun applyFaceData() {
        // Copies the skin shape into the face result only when both exist.
        val skinShape = viewModel.getSkinResult()
        if (skinShape != null) {
            viewModel.getFaceResult()?.applyFaceShape(skinShape)
        }
    }

    fun resetFaceData() {
        // Does nothing without a face result or a second faceData element. Otherwise it replaces
        // the skin result with a new FaceShape over that element, clearing it to null first.
        val originalData = viewModel.getFaceResult()?.faceData?.second
        if (originalData != null) {
            viewModel.setSkinResult(null)
            viewModel.setSkinResult(FaceShape(originalData))
        }
    }

    /**
     * Registered as a property initializer, because the Activity Result API needs registration
     * before the fragment is started. Cancelled results and results without data are dropped.
     */
    private val facePointLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data ?: return@registerForActivityResult
            onFacePointActivityResult(intent)
        }
    }

    private fun onFacePointActivityResult(intent: Intent) {
        // Guard: validate all required intent extras
        intent.getParcelableExtra<Uri>("uri") ?: return
        val dataArray = intent.getStringExtra("data_array") ?: return
        // Missing width or height arrive as 0 instead of ending the handler, unlike the string
        // extras.
        val origWidth = intent.getIntExtra("width", 0)
        val origHeight = intent.getIntExtra("height", 0)
        intent.getStringExtra("extra_array") ?: return
        // Guard: surface view and its bitmap must be ready
        val sv = surfaceView ?: return
        val progressBitmap = sv.mBitmapBase ?: return
        // Guard: face result must be available in the ViewModel
        val faceResult = viewModel.getFaceResult() ?: return
        val originalFaceData = faceResult.faceData?.second ?: return
        val updatedFaceData = faceResult.faceData?.first ?: return
        // The difference between first and second is taken before initFromImage reloads faceData.
        // Computing it first keeps it through the reload, and offsetPoints then applies it to the
        // new second element.
        val contourDiff = updatedFaceData.diffPoints(originalFaceData) ?: return

        // Points are read at the original image size and mapped to the surface bitmap's size.
        faceResult.initFromImage(progressBitmap.width, progressBitmap.height, dataArray, origWidth, origHeight)
        viewModel.getFaceResult()?.faceData?.second?.offsetPoints(contourDiff)

        val offsettedFaceData = viewModel.getFaceResult()?.faceData?.second
        if (offsettedFaceData != null) {
            viewModel.setSkinResult(null)
            viewModel.setSkinResult(FaceShape(offsettedFaceData))
        }

        // Full-screen busy covers the whole rebuild and is cleared only in the main-thread block
        // below.
        setBusy(true, true)
        // Outline building and the view model flags run on Dispatchers.Default, off the main
        // thread.
        lifecycleScope.launch(Dispatchers.Default) {
            viewModel.getFaceResult()?.buildOutline()
            viewModel.getFaceResult()?.isInitialized = true
            viewModel.getFaceResult()?.isMirrored = true
            viewModel.setMaskReady(true)
            viewModel.isPreviewing = true

            // Surface refresh, busy state and the onSetupDone hook run on the main thread in that
            // order, so subclasses see the finished face data.
            withContext(Dispatchers.Main) {
                applyFaceData()
                refreshSurface()
                setBusy(false)
                onSetupDone()
            }
        }
    }


    fun launchFacePointActivity() {
        // Returns silently without a surface bitmap or face result. The source cache is written
        // before the face result check, so it is saved even when the launch is skipped.
        val srcBitmap = surfaceView?.mBitmapBase ?: return
        val photoPath = viewModel.getPreviewPath(requireContext())
        viewModel.saveSourceCache(requireContext(), srcBitmap)
        val faceWrapData = viewModel.getFaceResult() ?: return
        val contourData = faceWrapData.faceData?.first ?: return

        // The extras carry the contour and its radii as strings, plus the face rectangle's left
        // and top and the bitmap size. The result handler later reads data_array back together
        // with width and height.
        val intent = Intent(context, FacePointActivity::class.java).apply {
            putExtra("path", photoPath)
            putExtra("face_detect", faceWrapData.isMirrored)
            putExtra("modify_mode", true)
            putExtra("data_array", contourData.toLandmarkString())
            putExtra("extra_array", contourData.radiiString)
            putExtra("startx", faceWrapData.faceRect.left)
            putExtra("starty", faceWrapData.faceRect.top)
            putExtra("bmp_width", srcBitmap.width)
            putExtra("bmp_height", srcBitmap.height)
        }
        facePointLauncher.launch(intent)
    }


    fun slideInToolbox(fadeIn:Boolean){
        // Runs only when fades are enabled and the toolbox is a ViewGroup, and always slides in.
        if(isFadeInEnabled && toolboxView!=null && toolboxView is ViewGroup) {
            slideLinearLayouts(toolboxView!! as ViewGroup, true)
        }
    }

    fun setupToolboxLayoutListener(@IdRes toolbox_id:Int?){
        // A null id leaves toolboxView unchanged and adds no listener.
        if(toolbox_id!=null){
            toolboxView = rootView?.findViewById(toolbox_id)
            toolboxView?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                // Check if the layout changed from 0,0,0,0 to non-zero
                val wasZero = oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0
                // Width and height come from the new bounds, so the listener fires once, on the
                // first real layout. For example, going from (0,0,0,0) to (0,0,1080,200) fires. A
                // later change to (0,0,1080,300) does not, because the old bounds are no longer
                // zero.
                val isNotZero = right - left != 0 && bottom - top != 0

                if (wasZero && isNotZero) {
                    onToolboxLaidOut(v, left, top, right, bottom)
                }
            }
        }
    }

    fun refreshSurface() {
        // onFrameUpdate runs first, then invalidate schedules the redraw.
        surfaceView?.onFrameUpdate()
        surfaceView?.invalidate()
    }


    fun logViewTree(view: View?) {
        if (view == null)
            return
        if (view is android.view.ViewGroup) {
            for (child in view.children) {
                logViewTree(child)
            }
        }
    }


    // Helper function to recursively search and animate only single-child LinearLayouts
    fun slideLinearLayouts(view_group: ViewGroup, slideIn: Boolean) {
        // Only LinearLayouts with exactly one child and a non-zero size are animated. Any other
        // ViewGroup, including a LinearLayout with several children, is searched recursively.
        for (child in view_group.children) {
            if (child is LinearLayout && child.childCount == 1) {
                if(child.width>0 && child.height>0) {
                    // Apply animation only if it has one child
                    val animation: Animation = if (slideIn) {
                        // child.x is relative to the parent. With x = 40 and width 200, the slide
                        // starts at -240, just past the parent's left edge.
                        TranslateAnimation(
                            -child.x - child.width, 0.toFloat(), // From off-screen left to its position
                            0.toFloat(), 0.toFloat()   // Y remains the same
                        )
                    } else {
                        TranslateAnimation(
                            0.toFloat(), -child.x - child.width, // From its position to off-screen left
                            0.toFloat(), 0.toFloat()   // Y remains the same
                        )
                    }

                    animation.interpolator = AccelerateDecelerateInterpolator() // Smooth easing effect
                    animation.duration = resources.getInteger(R.integer.anim_slide_time).toLong()


                    // Set listener to handle the end of animation
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            // Made visible at start so an item hidden by an earlier slide-out
                            // shows while sliding in.
                            child.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            if (slideIn) {
                                child.visibility = View.VISIBLE
                            } else {
                                // INVISIBLE rather than GONE, so the item keeps its space in the
                                // layout after sliding out.
                                child.visibility = View.INVISIBLE
                            }
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })

                    child.startAnimation(animation)
                }
            } else if (child is ViewGroup) {
                // Recursively search in other ViewGroups (e.g., nested layouts)
                slideLinearLayouts(child, slideIn)
            }
        }
    }


    fun closeToolboxAnimated(group: ViewGroup?, replace_fragment_name: FragmentName) {
        if (isFadeInEnabled) {
            group?.let { slideLinearLayouts(it, false) }
            GlobalScope.launch(Dispatchers.Main) {
                // Waits the same anim_slide_time that slideLinearLayouts uses, so the switch
                // happens once the slide-out has finished.
                delay(resources.getInteger(R.integer.anim_slide_time).toLong())
                viewModel.getFilterState()?.onProcessResult(replace_fragment_name)
            }

        } else {
            viewModel.getFilterState()?.onProcessResult( replace_fragment_name )
        }
    }

    fun createView(inflater: LayoutInflater, container: ViewGroup?, layout_id: Int, surfaceview_id: Int, toolbox_id_anim:Int?): View? {
        // Reset here so onFirstStart runs again for the newly inflated view.
        isInitialized = false
        rootView = inflater.inflate(layout_id, container, false)
        surfaceView =  rootView?.findViewById(surfaceview_id)
        // processActivity is required here, so createView must run while attached, as it does from
        // onCreateView.
        surfaceView?.let { sView -> sView.bind(this, viewModel, processActivity.sourceBitmap, processActivity.previewBitmap) }
        setupToolboxLayoutListener(toolbox_id_anim)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The surface view reference is kept past onDestroyView, and its bitmaps are cleared only
        // here.
        surfaceView?.clearBitmaps()
    }

    inline fun <reified T> getSurfaceViewAs(): T? {
        // as? yields null when the surface view is missing or not a T.
        return surfaceView as? T
    }

    companion object {
        const val DEFAULT_COUNT = 20
        val TAG: String = AppSettings.buildTag(BaseFragment::class.java)
    }
}
