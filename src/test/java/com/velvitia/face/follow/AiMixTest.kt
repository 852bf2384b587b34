package com.velvitia.face.follow

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import capture.CaptureFinishData
import java.io.File
import android.view.MotionEvent
import android.view.View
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
    private fun tap(v: View, x: Float, y: Float, vararg moves: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        moves.forEach { v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + it, y, 0)) }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + (moves.lastOrNull() ?: 0f), y, 0))
        AppRunner.idle(300)
    }

    /** From Home to AI Mix with a sample target meshed; returns the AI Mix fragment. */
    private fun mix(editor: ProcessActivity): FragmentAMHome {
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
        tap(list, x, y)
        AppRunner.idle(3000) { editor.secondaryItems.size >= 468 }
        assertEquals(468, editor.secondaryItems.size)
        assertTrue(editor.viewModel.isFaceDetected())
        return frag
    }

    @Test
    fun aiMixDetectsAndMeshesSampleTarget() {
        val editor = openEditor()
        mix(editor)
        AppRunner.screenshot(editor, "aimix-home")
    }

    /** AI Mix through Automatic; the GL capture's result is prepared and handed back, opening AI Position. */
    private fun position(editor: ProcessActivity): Rect {
        val frag = mix(editor)
        val vm = editor.viewModel
        click(editor, R.id.amhome_linbtn_automatic)
        // The GL capture writes the mixed face (cropped at the photo's face box) and hands back its mesh.
        val box = Rect(vm.getBoundsRect())
        val crop = Bitmap.createBitmap(box.width(), box.height(), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        File(vm.faceData).outputStream().use { crop.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val mesh = editor.primaryItems.flatMap { listOf(it.x - box.left, it.y - box.top) }.toFloatArray()
        val h = frag.getGlRenderer()!!.mRenderer!!.handler!!
        h.sendMessage(h.obtainMessage(FragmentAMHome.MSG_CAPTURE, CaptureFinishData(box.left, box.top, Rect(box), mesh)))
        waitFor(editor, FragmentName.AIPosition)
        return box
    }

    @Test
    fun aiPositionMovesErasesWithUndoAndAppliesFaceType() {
        val editor = openEditor()
        val vm = editor.viewModel
        val box = position(editor)
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        val sv = editor.findViewById<View>(R.id.surface_amposition)!!
        val d = 40 * editor.resources.displayMetrics.density
        tap(sv, sv.width / 2f, sv.height / 2f, 0f, d / 2, d)
        click(editor, R.id.amposition_linbtn_erase)
        tap(sv, sv.width / 2f, sv.height / 2f, 10f, 30f)
        val strokes = { vm.positionState.dataList.last().paths.size }
        assertEquals(1, strokes())
        click(editor, R.id.amposition_linbtn_undo)
        assertEquals(0, strokes())
        AppRunner.screenshot(editor, "aiposition")
        click(editor, R.id.amposition_linbtn_ok, FragmentName.Home)
        val after = editor.sourceBitmap!!
        val cx = box.centerX(); val cy = box.centerY()
        // Moved right by 40 px; inside the face the green shows, outside the face oval (box corner) the photo stays.
        assertTrue(Color.green(after.getPixel(cx + 40, cy)) > Color.green(before.getPixel(cx + 40, cy)) + 40)
        assertEquals(before.getPixel(box.left + 42, box.top + 2), after.getPixel(box.left + 42, box.top + 2))
        AppRunner.screenshot(editor, "aiposition-applied")
    }

    @Test
    fun aiPositionCancelLeavesPhoto() {
        val editor = openEditor()
        position(editor)
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        click(editor, R.id.amposition_linbtn_cancel, FragmentName.AIPaste)
        assertTrue(before.sameAs(editor.sourceBitmap))
    }
}
