/*
 * Shows the gallery's current image in an HPhotoView crop editor, then on edit reloads the image
 * at a larger size and saves the selected region as a JPEG. Control runs from onCreateView to
 * checkImageSize, which finds the image's oriented dimensions (or decodes the whole image to get
 * them), then to loadScaledBitmap, which shows a screen-sized copy and runs face detection.
 * originalSize and loadedSize are filled by that load and read by saveCroppedImage to map the
 * on-screen crop rect back onto the image, so a save is only meaningful after a load has finished.
 */
package com.velvitia.face.follow.util.hgallery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.BitmapUtil
import app.gallery2.BaseGalleryFragment
import app.gallery2.HGalleryUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import app.consent.FileUtil

class FragmentPhotos : BaseGalleryFragment() {

    val logTag = " [ FragmentPhotos ] "

    private var photoView: HPhotoView? = null

    /**
     * Oriented full-resolution size of the source image; the 1024 default only stands until
     * loadScaledBitmap sets it.
     */
    private var originalSize = Point(1024, 1024)
    /**
     * Actual size of the bitmap handed to photoView; the crop rect is treated as coordinates in
     * this space.
     */
    private var loadedSize = Point(1024, 1024)

    private fun onCancelClick(v: View) {
        galleryActivity()?.closeCrop()
    }

    private fun onSelectAllClick(v: View) {
        selectAll()
    }

    private fun onEditClick(v: View) {
        cropSelection()
    }


    /**
     * 가져온 이미지 정보를 전달하여 적절한 사이즈로 메모리에 로딩한 뒤 창에 적용, 초기 적용 후 크롭 화면 활성화 하는 작업까지 진행 !!
     */
    private fun loadScaledBitmap(orgWidth: Int, orgHeight: Int, uri: Uri) {
        // Size lookup and decoding finish asynchronously, so the fragment may already be leaving
        // or detached here.
        if (isRemoving || activity == null) {
            return
        }

        val pv = photoView ?: return
        originalSize.set(orgWidth, orgHeight)

        val screenSize = BitmapUtil.getWindowSize(requireActivity())
        // The image must fit a box of 90% of the window width by 75% of its height.
        val szScreen = Size((screenSize.width * 0.9f).toInt(), (screenSize.height * 0.75f).toInt())
        // The scale follows the longer side and is capped at 1, so small images are never
        // enlarged. Example: 4000x3000 on a 1080x2340 window gives a 972x1755 box, 972/4000 =
        // 0.243, so the bitmap is 972x729.
        val scaleScreen = minOf(
            1f, if (orgWidth > orgHeight) {
                szScreen.width.toFloat() / orgWidth.toFloat()
            } else {
                szScreen.height.toFloat() / orgHeight.toFloat()
            }
        )

        val bmpSize = Point((orgWidth * scaleScreen).toInt(), (orgHeight * scaleScreen).toInt())

        // Both caches are off, so each request decodes fresh from the uri.
        val options = RequestOptions().apply {
            this.override(bmpSize.x, bmpSize.y)
            diskCacheStrategy(DiskCacheStrategy.NONE)
            skipMemoryCache(true)
        }

        Glide.with(requireContext())
            .asBitmap()
            .load(uri)
            .apply(options)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    // Not using
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    showProgress(false)
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (isRemoving || activity == null) {
                        return
                    }

                    // Read back from the decoded resource rather than bmpSize, because Glide may
                    // return dimensions other than those requested.
                    loadedSize.set(resource.width, resource.height)

                    try {
                        // The view gets its own ARGB_8888 copy instead of the Glide-managed
                        // resource.
                        val dstBmp = Bitmap.createBitmap(
                            resource.width, resource.height, Bitmap.Config.ARGB_8888
                        )
                        Canvas(dstBmp).apply { drawBitmap(resource, 0f, 0f, null) }

                        pv.setBitmap(dstBmp)
                        pv.setOriginalSize(originalSize)
                        pv.setCurrentModeForCropEdit(1)

                        // Face detection reports back through the callback; the matrix recompute,
                        // refresh and hiding of the progress run only there, whatever the success
                        // flag is.
                        pv.detectFace(requireActivity(), object : HPhotoView.CompleteCallback {
                            override fun onComplete(success: Boolean) {
                                // 셋팅 완료후 콜백의 리턴이 들어오기 때문에 이걸 활용
                                if (isRemoving || activity == null) {
                                    return
                                }

                                pv.recomputeMatrix()
                                pv.refresh()

                                showProgress(false)
                            }

                        })
                    } catch (e: OutOfMemoryError) {
                        galleryActivity()?.showMessage("Low memory. Please exit and relaunch the app.")
                    }
                }
            })
    }

    /**
     * Crops using photoView's current mRectCrop; a missing view or rect both end in the message
     * below.
     */
    private fun cropSelection() {
        val cs = galleryState()
        if (cs.isCanceled() || isRemoving) {
            return
        }

        val rectCrop = photoView?.mRectCrop
        if (rectCrop == null) {
            galleryActivity()?.showMessage("Couldn't find rect information. Please try again")
            return
        }

        saveCroppedImage(rectCrop)
    }

    /**
     * Does nothing once the gallery state is canceled or the fragment is leaving.
     */
    private fun selectAll() {
        val cs = galleryState()
        if (cs.isCanceled() || isRemoving) {
            return
        }

        val pv = photoView ?: return

        pv.toggleSelectAll()
    }

    /**
     * Inflates the layout, wires the three buttons, then starts the asynchronous load; the root
     * view is returned even when there is no image uri.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        inflateLayout(inflater, container, R.layout.fragment_hg_photos)

        val view = rootView()

        view?.let {
            photoView = it.findViewById(R.id.hp_pview_crop)

            it.findViewById<View>(R.id.hp_linbtn_crop_cancel).setOnClickListener { onCancelClick(it) }
            it.findViewById<View>(R.id.hp_linbtn_crop_selectall).setOnClickListener { onSelectAllClick(it) }
            it.findViewById<View>(R.id.hp_linbtn_crop_edit).setOnClickListener { onEditClick(it) }
        }

        // Progress stays visible until one of the load callbacks hides it.
        showProgress(true, true)

        val currentUri = galleryState().imageUri()

        if (currentUri == null) {
            galleryActivity()?.showMessage("Failed to load image")
            return rootView()
        }

        checkImageSize(currentUri)

        return rootView()
    }

    /**
     * Runs on the main dispatcher, scoped to the fragment's lifecycle, so the work stops with the
     * fragment.
     */
    private fun checkImageSize(currentUri: Uri) {
        lifecycleScope.launch(Dispatchers.Main) {
            val imageSize = HGalleryUtil.getImageSizeFromUri(requireActivity().applicationContext, currentUri)

            if (imageSize == null) {
                // With no size available, the fallback decodes the whole image just to read its
                // dimensions.
                loadImageSize(currentUri)
            } else {
                // getImageSizeFromUri로 얻은 imageSize는 회전보정이 안되어 있다 !!
                val modSize = HGalleryUtil.getOrientedSize(
                    requireActivity().applicationContext, currentUri, imageSize.first, imageSize.second
                )

                // Oriented dimensions are passed so the screen scale is computed on the width and
                // height as displayed.
                loadScaledBitmap(modSize.first, modSize.second, currentUri)
            }
        }
    }

    /**
     * 무식하게 bitmap info로 size를 구한다.
     */
    fun loadImageSize(uri: Uri) {
        // No override is set and a no-argument CustomTarget asks for the original size, so the
        // resource's width and height are the image's own dimensions, which loadScaledBitmap then
        // uses for a second, scaled decode.
        val options = RequestOptions().apply {
            diskCacheStrategy(DiskCacheStrategy.NONE)
            skipMemoryCache(true) // 메모리캐시를 사용하지 않고 이걸 쓰자 !!
            downsample(DownsampleStrategy.AT_MOST)
        }

        Glide.with(requireContext())
            .asBitmap()
            .load(uri)
            .apply(options)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    // Not using
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    galleryActivity()?.showMessage("Failed to load image info.")
                    super.onLoadFailed(errorDrawable)
                    showProgress(false)
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    loadScaledBitmap(resource.width, resource.height, uri)
                }
            })
    }

    /**
     * Needs a live fragment, a non-canceled state, an image uri and a non-empty output path,
     * otherwise it returns without output.
     */
    fun saveCroppedImage(cropRect: RectF) {
        // 조건이 맞지 않으므로 작업을 진행할 수 없다 ㅠ.ㅠ
        if (isRemoving) {
            return
        }

        val cs = galleryState()
        if (cs.isCanceled()) {
            return
        }

        val dst = cs.outputPath()

        if (cs.imageUri() == null || dst == null || dst.length == 0) {
            galleryActivity()?.showMessage("Original image load failed. Please try again")
            return
        }

        // targetSize is the original size fitted to the grid size from AppSettings; it sets how
        // many output pixels the crop should have.
        val size = AppSettings.computeGridSize(requireActivity())
        val targetSize = BitmapUtil.fitSize(originalSize.x, originalSize.y, size)

        //cropRect는 화면에 나오는 스캘일값으로 설정되어 있기 때문에 로딩된 사이즈로 만들어줌
        var modImageSize = Point() // 로딩된 이미지 사이즈
        var modRectSize = Point()

        // loaded bitmap에 대한 crop rect의 스케일을 구한다 !!!
        var loadedScale = if (cropRect.width() > cropRect.height()) {
            // viewer의 width 에 해당하는 loaded bitmap의 width 사이즈와 crop rect의 width 사이즈가
            // 일치하도록 하는 스케일값
            cropRect.width() / loadedSize.x.toFloat()
        } else {
            cropRect.height() / loadedSize.y.toFloat()
        }

        // 이 상황은 잘못될 확률이 없긴 한데, 그래도 ㅠㅠ
        if (loadedScale <= 0f) {
            // Keeps the divisions below from dividing by zero or flipping sign.
            loadedScale = 0.1f
        }

        // loadedScale 값이 로딩한 사진 사이즈 대비 정말 뭐같은 값을 갖는 엣지케이스를 방어하기 위함 !!
        val maxScale = maxOf(
            targetSize.x.toFloat() / originalSize.x.toFloat(),
            targetSize.y.toFloat() / originalSize.y.toFloat()
        )
        // Clamping to at least maxScale keeps both sides of modImageSize within originalSize.
        // Example: target 1024x768 and original 4000x3000 give maxScale 0.256.
        if (loadedScale < maxScale) {
            loadedScale = maxScale
        }

        // Decode size at which the crop region comes out at about targetSize. Example: 1024/0.5 =
        // 2048 and 768/0.5 = 1536, so the 486-wide crop becomes about 1024 pixels.
        modImageSize = Point((targetSize.x / loadedScale).toInt(), (targetSize.y / loadedScale).toInt())

        // 결론 : loadedScale 는 로딩된 이미지의 정보를 이용해서 crop rect의 크기를 정확하게 조정하기 위한 방편의 값으로 사용하기 위한 용도임

        val scaleTmpLoaded = modImageSize.x / loadedSize.x.toFloat()
        modRectSize = Point((cropRect.width() * scaleTmpLoaded).toInt(), (cropRect.height() * scaleTmpLoaded).toInt())

        // Built before the progress is shown; the load itself starts at into().
        val request = Glide.with(requireContext())
            .asBitmap()
            .load(cs.imageUri())
            .override(modImageSize.x, modImageSize.y)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)

        showProgress(true, true)

        request.into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    // Not using
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    galleryActivity()?.showMessage("Original image load failed. Please try again")
                    super.onLoadFailed(errorDrawable)
                    showProgress(false)
                }


                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Per-axis factors from loaded-bitmap coordinates to the decoded image.
                    // Example: 2048/972 ≈ 2.107, so a crop left of 243 maps to 512.
                    val scaleW = resource.width / loadedSize.x.toFloat()
                    val scaleH = resource.height / loadedSize.y.toFloat()

                    val crop = Rect(
                        (scaleW * cropRect.left).toInt(), (scaleH * cropRect.top).toInt(),
                        (scaleW * cropRect.right).toInt(), (scaleH * cropRect.bottom).toInt()
                    )

                    // 잘라낸 영역을 새 비트맵의 (0, 0)부터 그린다
                    val dstRect = Rect(0, 0, crop.width(), crop.height())
                    // The new bitmap is exactly the crop's size, and drawBitmap copies only the
                    // crop source rect into it.
                    val croppedImage = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888)
                    Canvas(croppedImage).drawBitmap(resource, crop, dstRect, null)

                    // Recycled right after saving because nothing else keeps it; the activity then
                    // gets the output path and the source uri.
                    FileUtil.INSTANCE.saveJpeg(dst, croppedImage)
                    croppedImage.recycle()

                    galleryActivity()?.onCropCompleted(dst, galleryState().imageUri())
                }
            })
    }
}
