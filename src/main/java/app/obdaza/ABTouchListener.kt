package app.obdaza

import android.view.MotionEvent
import android.view.View
import app.editor.BaseFragment

/** The A/B button: the fragment shows the original while it is held; the surface is redrawn on each touch. */
class ABTouchListener(private val fragment: BaseFragment) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) return false
        fragment.handleTouchEvent(event)
        fragment.surfaceView?.invalidate()
        return false
    }
}
