package com.velvitia.face.follow.utilglide

/** Image dimensions decoded by Glide without loading the pixels. */
data class Size2(val width: Int, val height: Int)
