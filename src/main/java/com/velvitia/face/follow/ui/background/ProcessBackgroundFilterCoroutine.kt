/*
 * Applies the background filter picked from the list. A bitmap the size of the original is filled
 * by the native processor for supported effects. Then, on the main thread, the effect is recorded
 * in the mask state, the list is scrolled to and selects the item, and the result becomes the
 * lower layer.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processBackgroundFilterCoroutine(
    originalBitmap: Bitmap,
    fragmentBackground: BackgroundFragment,
    backgroundItem: BackgroundAdapter.BackgroundItem,
    position: Int,
    adapter: RecyclerView.Adapter<*>,
) {
    // Takes the fragment's bitmap config rather than the original's.
    val filteredBitmap = Bitmap.createBitmap(
        originalBitmap.width,
        originalBitmap.height,
        BackgroundFragment.getBackgroundConfig(fragmentBackground)
    )

    // Only these five effect ids reach the native filter; any other id leaves filteredBitmap as
    // freshly created.
    if (backgroundItem.getId() == BackgroundMaskState.EffectType.NORMAL.ordinal ||
        backgroundItem.getId() == BackgroundMaskState.EffectType.GRAY.ordinal ||
        backgroundItem.getId() == BackgroundMaskState.EffectType.BLUR.ordinal ||
        backgroundItem.getId() == BackgroundMaskState.EffectType.SEPIA.ordinal ||
        backgroundItem.getId() == BackgroundMaskState.EffectType.MOSAIC.ordinal) {
        AppSettings.defaultNativeProcessor.processBackgroundFilter(originalBitmap, filteredBitmap, backgroundItem.getId())
    }

    withContext(Dispatchers.Main) {
        // values()[id] needs the id to be a valid EffectType ordinal; an out-of-range id throws.
        fragmentBackground.surfaceBackground?.maskInfo?.effect = BackgroundMaskState.EffectType.values()[backgroundItem.getId()]
        fragmentBackground.showProgress(false)
        BackgroundFragment.getFilterRecycler(fragmentBackground).scrollTo(position)
        (adapter as BackgroundAdapter).setSelectedPosition(position)
        fragmentBackground.surfaceBackground?.setBackgroundModeLowerBitmap(filteredBitmap)
    }
}
