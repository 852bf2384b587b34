package com.velvitia.face.follow.ui.aimixhome

/** Settings of the AI mix renderer. */
class AiMixConfig {
    companion object {
        /** Opacity of the face outline layer, in percent. */
        fun getOutlineAlpha(): Int = 90
    }
}
