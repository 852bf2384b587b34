/*
 * Main-thread follow-up to an outline pass. It refreshes the undo button, shows the mask when the
 * surface exists, and updates the toolbox.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap

internal class OutlineResultCoroutine(
        private val fragment: BackgroundFragment,
        private val bitmap: Bitmap
) {
    operator fun invoke() {
        fragment.refreshUndoButton()

        fragment.surfaceBackground?.setMaskBitmap(
            bitmap, fragment.getBackgroundConfig()
        )
        fragment.updateToolbox(false)
    }
}
