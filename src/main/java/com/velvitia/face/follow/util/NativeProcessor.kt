package com.velvitia.face.follow.util

import com.velvitia.face.follow.HamProcessing

/**
 * The app's image processor. No native library exists in this project: every operation works in
 * Kotlin on the bitmaps' pixels. The data-file handling is HamProcessing's.
 */
class NativeProcessor : HamProcessing() {
    companion object {
        private val instance by lazy { NativeProcessor() }

        @JvmStatic
        fun getInstance(): NativeProcessor = instance
    }
}
