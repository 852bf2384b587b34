package com.velvitia.face.follow

import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.EditorRunner.waitFor
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.aimixhome.FragmentAMHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiMixTest {
    @Test
    fun aiMixDetectsAndMeshesSampleTarget() {
        val editor = openEditor()
        click(editor, R.id.home_btn_ai_paste, FragmentName.AIPaste)
        val frag = editor.getEditorFragment() as FragmentAMHome
        // A GL device reports the surface size; Robolectric has no GL thread, so the test reports it.
        frag.getGlRenderer()!!.mRenderer!!.listener!!.onSizeChanged(640, 480)
        AppRunner.idle(3000) { editor.primaryItems.size >= 468 }
        assertEquals(468, editor.primaryItems.size)
        assertEquals(FragmentAMHome.Step.STEP_TARGET_SEL, frag.getCurrentStep())
        val list = editor.findViewById<RecyclerView>(R.id.amhome_recycler_face)
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        val (x, y) = (item.left + item.width / 2f) to (item.top + item.height / 2f)
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        AppRunner.idle(3000) { editor.secondaryItems.size >= 468 }
        assertEquals(468, editor.secondaryItems.size)
        assertTrue(editor.viewModel.isFaceDetected())
        AppRunner.screenshot(editor, "aimix-home")
    }
}
