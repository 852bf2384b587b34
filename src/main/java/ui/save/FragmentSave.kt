/*
 * Saves the final composed bitmap of a SurfaceViewSave to the gallery or to a share path, shows it
 * next to the original image for comparison, and toggles isSkinOn. Save and share both write the
 * file first, record mode and savedPath, and hold the busy state for 500 ms. After that they call
 * filterState's onProcessCancelled when isSkinOn is set, or go through showInterstitialAd
 * otherwise. onAdInterstitialClosed later reads mode and savedPath to toast the saved path or
 * share the file, so both fields must be set before that step.
 */
package ui.save

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import app.consent.FileUtil
import app.editor.BaseFragment
import com.velvitia.face.follow.ui.save.SurfaceViewSave
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.BitmapUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FragmentSave : BaseFragment(), View.OnClickListener {
    val saveMode: Int = 1
    val shareMode: Int = 2
    /**
     * Read only by onAdInterstitialClosed to choose between the saved toast and sharing; starts as
     * saveMode.
     */
    var mode = saveMode
    /**
     * On API 29 and later this holds only the generated file name, not a full path, because save
     * stores the name there.
     */
    var savedPath: String = ""
    /**
     * Null when the base surfaceView is not a SurfaceViewSave, and then save, shareImage and
     * toggleCompare return without doing anything.
     */
    val surfaceView3: SurfaceViewSave?
        get() = surfaceView as? SurfaceViewSave

    fun save() {
        val surfaceView3 = surfaceView3 ?: return
        val bmp = surfaceView3.mBitmapFinal ?: return
        var filePath: String = ""

        // On API 29 and later the image goes through saveImageToGallery under a name of the form
        // IMG_ plus a timestamp plus .jpg. Only IllegalStateException is caught; it is shown in a
        // toast, and the method returns before anything is recorded.
        if (Build.VERSION.SDK_INT >= 29) {
            var fileName = "IMG_"
            fileName += SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date())
            fileName += ".jpg"
            try {
                FileUtil.INSTANCE.saveImageToGallery(requireContext(), "FaceWarp", fileName, bmp, Bitmap.CompressFormat.JPEG)
                filePath = fileName
            } catch (e: IllegalStateException) {
                Toast.makeText(requireContext(), "An error occurred while saving. (${e.message})", Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            // Returns silently when there is no context or createImagePath gives null, so no busy
            // state or ad step follows.
            filePath = FileUtil.INSTANCE.createImagePath(context ?: return, "FaceWarp") ?: return
            FileUtil.INSTANCE.saveJpeg(filePath, bmp)

            val file = File(filePath)
            // Asks the media scanner to index the file written directly to disk so the gallery
            // lists it on older versions.
            requireContext().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        }

        // Receives the same filePath, which is a bare file name on API 29 and later.
        viewModel.saveRecentFace(requireActivity().applicationContext, filePath)

        mode = saveMode
        savedPath = filePath
        setBusy(true, true)
        // Keep the busy state briefly, then finish on the main thread
        lifecycleScope.launch(Dispatchers.Default) {
            delay(500)
            withContext(Dispatchers.Main) {
                setBusy(false, true)
                if (viewModel.isSkinOn) {
                    viewModel.filterState?.onProcessCancelled()
                } else {
                    showInterstitialAd()
                }
            }
        }
    }

    /**
     * Unlike save, this writes straight to getSharePath without a gallery entry, a media-scanner
     * broadcast, a saveRecentFace call or exception handling. The finishing step then shares
     * savedPath.
     */
    fun shareImage() {
        val surfaceView = surfaceView3 ?: return
        val bmp = surfaceView.mBitmapFinal ?: return
        val path = viewModel.getSharePath(context) ?: return
        FileUtil.INSTANCE.saveJpeg(path, bmp)

        mode = shareMode
        savedPath = path

        setBusy(true, true)
        lifecycleScope.launch(Dispatchers.Default) {
            delay(500)
            withContext(Dispatchers.Main) {
                setBusy(false, true)
                if (viewModel.isSkinOn) {
                    viewModel.filterState?.onProcessCancelled()
                } else {
                    showInterstitialAd()
                }
            }
        }
    }

    /**
     * Each call flips compare. The original bitmap is decoded only the first time compare turns
     * on; later toggles just recompose and redraw.
     */
    fun toggleCompare() {
        val surfaceView = surfaceView3 ?: return
        surfaceView.compare = !surfaceView.compare
        if (surfaceView.compare && surfaceView.mBitmapOriginal == null) {
            setBusy(true)
            // The original image is loaded lazily, off the main thread
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                // The decode uses imageSize as its target size, and timeName as the Glide
                // signature so the cached result is keyed to it.
                val futureTarget = Glide.with(requireContext())
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .load(viewModel.imageUri)
                    .signature(viewModel.timeName)
                    .submit(viewModel.imageSize.x, viewModel.imageSize.y)
                val bitmap = try {
                    // copy creates a separate mutable ARGB_8888 bitmap, so the view keeps its own
                    // pixels after Glide's target is cleared below.
                    futureTarget.get().copy(Bitmap.Config.ARGB_8888, true)
                } catch (e: Exception) {
                    // If loading fails, compare stays on with no original set, and the busy state
                    // is still cleared.
                    null
                }

                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        surfaceView.setBitmapOriginal(bitmap)
                        surfaceView.composeImage()
                        surfaceView.invalidate()
                    }
                    setBusy(false)
                }
                // Releases the Glide request once its bitmap has been copied and handed to the
                // view.
                Glide.with(requireContext()).clear(futureTarget)
            }
        } else {
            surfaceView3?.composeImage()
            surfaceView3?.invalidate()
        }
    }

    /**
     * Wires the four buttons to onClick and the checkbox to isSkinOn. redraw2 and setBusy(false)
     * run even when createView returns null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = createView(inflater, container, R.layout.fragment_save, R.id.surface_save, null)
        if (result != null) {
            result.findViewById<View>(R.id.save_linbtn_cancel).setOnClickListener(this@FragmentSave)
            result.findViewById<View>(R.id.save_linbtn_compare).setOnClickListener(this@FragmentSave)
            result.findViewById<View>(R.id.save_linbtn_save).setOnClickListener(this@FragmentSave)
            result.findViewById<View>(R.id.save_linbtn_share).setOnClickListener(this@FragmentSave)

            result.findViewById<CheckBox>(R.id.save_checkBox_removewatermark).apply {
                if (viewModel != null) isChecked = viewModel.isSkinOn
                setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton?, z: Boolean) {
                        // Each change recomposes and redraws at once, so the preview follows the
                        // checkbox.
                        viewModel?.isSkinOn = z
                        surfaceView3?.composeImage()
                        surfaceView3?.invalidate()
                    }
                })
            }
        }
        surfaceView3?.redraw2()
        setBusy(false)
        return result
    }

    /** Shows a ready interstitial ad, which reports its closing to onAdInterstitialClosed; without one that runs at once. */
    private fun showInterstitialAd() {
        val ads = processActivity.adController
        if (ads?.interstitial != null) ads.showInterstitial() else onAdInterstitialClosed(0)
    }

    /**
     * index is ignored; the action depends only on the mode left by the last save or shareImage
     * call.
     */
    override fun onAdInterstitialClosed(index: Int) {
        if (mode == saveMode) {
            Toast.makeText(requireContext(), "Saved : " + savedPath, Toast.LENGTH_SHORT).show()
        } else if (mode == shareMode) {
            AppSettings.shareFile(requireActivity(), savedPath)
        }
    }

    override fun onClick(view: View?) {
        // All four buttons are ignored while isBusy is true.
        if (viewModel.isBusy) return
        // Clicks from any other view id fall through without effect.
        when (view?.id) {
            R.id.save_linbtn_cancel -> initViews()
            R.id.save_linbtn_save -> save()
            R.id.save_linbtn_compare -> toggleCompare()
            R.id.save_linbtn_share -> shareImage()
        }
    }

    /**
     * Cancel returns to the Home toolbox; a busy state blocks this here as well.
     */
    override fun initViews() {
        if (viewModel.isBusy) return
        requestChangeToolBox(R.id.toolbox_save, ProcessActivity.FragmentName.Home)
    }

    /**
     * Only forces a redraw of the save surface.
     */
    override fun onFirstStart() {
        surfaceView3?.invalidate()
    }
}
