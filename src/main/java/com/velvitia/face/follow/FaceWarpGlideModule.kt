/*
 * Glide module that lets Glide decode File or InputStream sources to BitmapFactory.Options through
 * BitmapSizeDecoder. It also transcodes those Options to Size2, so Glide can deliver Size2 results
 * for files and streams.
 */
package com.velvitia.face.follow

import android.content.Context
import android.graphics.BitmapFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.velvitia.face.follow.utilglide.BitmapSizeDecoder
import com.velvitia.face.follow.utilglide.OptionsSizeResourceTranscoder
import com.velvitia.face.follow.utilglide.Size2
import java.io.File
import java.io.InputStream

@GlideModule
class FaceWarpGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append places these decoders after any Glide already has for the same source and
        // resource types.
        registry.append(File::class.java, BitmapFactory.Options::class.java, BitmapSizeDecoder())
        registry.append(InputStream::class.java, BitmapFactory.Options::class.java, BitmapSizeDecoder())
        registry.register(BitmapFactory.Options::class.java, Size2::class.java, OptionsSizeResourceTranscoder())
    }
}
