/*
 * Glide target that receives the picked image's dimensions and fits them into the current drawing
 * bitmap's size. It then asks the fragment to load the image at that size. A failed load only
 * refreshes the toolbox.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.drawable.Drawable
import android.net.Uri
import app.brush.BackgroundRenderer
import com.velvitia.face.follow.utilglide.Size2
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

internal class GalleryBackgroundTarget(
    private val fragment: BackgroundFragment,
    private val uri: Uri
) : CustomTarget<Size2>() {

    override fun onResourceReady(
        resource: Size2, transition: Transition<in Size2>?
    ) {
        // Nothing is loaded when the view is not a SurfaceViewBackground or has no drawing bitmap.
        val bitmap = (fragment.surfaceView as? SurfaceViewBackground)
            ?.mBitmapDraw ?: return
        // Fit the picked image into the current drawing size
        val size = BackgroundRenderer.computeFitSize(
            bitmap.width, bitmap.height, resource.width, resource.height
        )
        fragment.loadImageFromUri(uri, size.x, size.y)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        fragment.updateToolbox(false)
        super.onLoadFailed(errorDrawable)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
