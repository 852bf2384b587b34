package com.velvitia.face.follow.util

/** Bitmap loading and size helpers shared by the gallery, crop and editor screens. */
object BitmapUtil {
}
