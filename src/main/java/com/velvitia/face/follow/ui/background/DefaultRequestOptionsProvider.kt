/*
 * Builds Glide options that skip the memory cache and keep only the fetched source data on disk.
 */
package com.velvitia.face.follow.ui.background

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object DefaultRequestOptionsProvider {
    operator fun invoke(): RequestOptions = RequestOptions()
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
}
