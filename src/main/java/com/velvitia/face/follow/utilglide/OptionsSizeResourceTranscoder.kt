/*
 * Finishes the size-only Glide load: takes the bounds read by BitmapSizeDecoder and wraps them as
 * a Size2.
 */
package com.velvitia.face.follow.utilglide

import android.graphics.BitmapFactory
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder

/** Turns decoded bounds into a Size2. */
class OptionsSizeResourceTranscoder : ResourceTranscoder<BitmapFactory.Options, Size2> {
    override fun transcode(toTranscode: Resource<BitmapFactory.Options>, options: Options): Resource<Size2> {
        val o = toTranscode.get()
        // Both values are above zero, since the decoder returns no resource otherwise.
        return SimpleResource(Size2(o.outWidth, o.outHeight))
    }
}
