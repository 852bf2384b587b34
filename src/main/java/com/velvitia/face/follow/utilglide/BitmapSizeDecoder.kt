/*
 * Reads only an image's width and height through Glide, without allocating pixels. The decoder
 * returns BitmapFactory.Options holding the bounds, and OptionsSizeResourceTranscoder then turns
 * them into a Size2.
 */
package com.velvitia.face.follow.utilglide

import android.graphics.BitmapFactory
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import java.io.File
import java.io.InputStream

/** Decodes only the bounds of an image (a File or an InputStream) into BitmapFactory.Options. */
class BitmapSizeDecoder<T : Any> : ResourceDecoder<T, BitmapFactory.Options> {
    override fun handles(source: T, options: Options): Boolean = source is File || source is InputStream

    override fun decode(source: T, width: Int, height: Int, options: Options): Resource<BitmapFactory.Options>? {
        // With inJustDecodeBounds, BitmapFactory fills outWidth and outHeight and returns no
        // bitmap.
        val bmOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        when (source) {
            is File -> BitmapFactory.decodeFile(source.absolutePath, bmOptions)
            is InputStream -> BitmapFactory.decodeStream(source, null, bmOptions)
        }
        // An unreadable source leaves the bounds unset (not above zero), so null tells Glide this
        // decoder produced nothing.
        return if (bmOptions.outWidth > 0 && bmOptions.outHeight > 0) SimpleResource(bmOptions) else null
    }
}
