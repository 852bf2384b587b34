/*
 * Shrinks the text size after each layout until the text fits, never going below 8sp. Text changes
 * request a new layout, and each layout reruns the fit from maxTextSize. The new size is applied
 * with post rather than during layout.
 */
package com.velvitia.face.follow.util

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/** A TextView that shrinks its text size (down to 8sp) until the text fits its width and lines. */
class AutoResizeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyle) {
    /**
     * Starting point of every fit, read once at construction, so text that gets shorter can grow
     * back up to this size.
     */
    private var maxTextSize = textSize

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {
        super.onTextChanged(text, start, before, after)
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val avail = width - compoundPaddingLeft - compoundPaddingRight
        if (avail <= 0) return
        // Any maxLines outside 1..100 counts as a single line.
        val lines = if (maxLines in 1..100) maxLines else 1
        val minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, resources.displayMetrics)
        var size = maxTextSize
        val p = android.text.TextPaint(paint)
        while (size > minSize) {
            p.textSize = size
            // Measures the text as one unbroken run against width times lines and ignores word
            // wrapping, e.g. 300 px available on 2 lines allows 600 px.
            if (p.measureText(text.toString()) <= avail * lines) break
            size -= 1f
        }
        // The size check stops the cycle, since setTextSize triggers another layout and that
        // layout finds the size already applied.
        if (size != textSize) post { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
    }
}
