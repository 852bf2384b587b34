package com.velvitia.face.follow.ui.blemish

/** Told by SurfaceViewBlemish when a patch is placed (true) or dropped (false). */
interface BlemishCallback {
    fun onBlemishCommit(hasBlemish: Boolean)
}
