package com.velvitia.face.follow.ui.background

import j7.i_2
import s6.j_2

object DefaultRequestOptionsProvider {
    /**
     * Each call builds a new options object, so callers never share one.
     */
    operator fun invoke(): i_2 = i_2()
        .X0(true)
        .t(j_2.c)
}
