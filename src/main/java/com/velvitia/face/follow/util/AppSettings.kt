package com.velvitia.face.follow.util

/**
 * App-wide settings: the intro data fetched at start, the preferences the settings screen writes,
 * the image sizes derived from them and the shared image processor.
 */
object AppSettings {
    fun buildTag(cls: Class<*>): String = cls.simpleName

    val defaultNativeProcessor: NativeProcessor
        get() = NativeProcessor.getInstance()
}
