/*
 * Image view whose measured height is always reset to its measured width, so it draws as a square
 * whatever height the layout asks for.
 */
package com.velvitia.face.follow.ui.gallery

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class SquaredImageView : AppCompatImageView {
    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent measure runs first so that measuredWidth holds the resolved width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Make this view a square
        setMeasuredDimension(measuredWidth, measuredWidth)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
