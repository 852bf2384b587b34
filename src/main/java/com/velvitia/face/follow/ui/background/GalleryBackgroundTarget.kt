package com.velvitia.face.follow.ui.background

import android.graphics.drawable.Drawable
import android.net.Uri
import app.brush.BackgroundRenderer
import com.velvitia.face.follow.utilglide.Size2
import k7.e_2
import l7.f_2

internal class GalleryBackgroundTarget(
    private val fragment: FragmentBackground,
    private val uri: Uri
) : e_2<Size2>() {

    override fun m(
        resource: Size2, transition: f_2<in Size2>?
    ) {
        // Does nothing unless the surface is a SurfaceViewBackground with a draw bitmap.
        val bitmap = (fragment.surfaceView as? SurfaceViewBackground)
            ?.mBitmapDraw ?: return
        // Fit the picked image into the current drawing size
        val size = BackgroundRenderer.computeFitSize(
            bitmap.width, bitmap.height, resource.width, resource.height
        )
        fragment.loadImageFromUri(uri, size.x, size.y)
    }

    override fun k(errorDrawable: Drawable?) {
        // On failure the toolbox is refreshed before the base handling runs.
        fragment.updateToolbox(false)
        super.k(errorDrawable)
    }

    override fun r(placeholder: Drawable?) {}
}
