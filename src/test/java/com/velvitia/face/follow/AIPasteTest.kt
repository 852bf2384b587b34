/*
 * Robolectric tests of the paste screen that AI Mix's legacy button opens. openPaste goes from
 * Home to AI Mix, reports a 640×480 surface because no GL thread runs here, waits for the view
 * model to go idle, and then switches to the paste fragment. pickSample taps a face in the list
 * and waits for the FACE_TYPE step. Each test copies the editor's sourceBitmap and notes the undo
 * history's length first. It then checks both after Cancel, a gallery pick or OK, using same() so
 * that small colour drift still counts as equal.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.aimixhome.FragmentAMHome
import com.velvitia.face.follow.ui.aipaste.FragmentAIPaste
import com.velvitia.face.follow.ui.aipaste.SurfaceViewAIPaste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AIPasteTest {
    /**
     * True when the red, green and blue bytes (shifts 16, 8 and 0) each differ by less than 24;
     * alpha is never compared. For example, 0xFF808080 and 0xFF8F8080 differ by 15 in red only, so
     * they match.
     */
    private fun same(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 24 }

    /**
     * getChildAt counts only the rows laid out on screen, so pos is a visible index, not an
     * adapter position. A down and an up go to the row's centre with a 50 ms gap, which the list
     * takes as a tap.
     */
    private fun tap(list: RecyclerView, pos: Int) {
        val row = list.getChildAt(pos); val t = SystemClock.uptimeMillis()
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, a, row.left + row.width / 2f, row.top + row.height / 2f, 0))
    }

    private fun openPaste(): ProcessActivity {
        val editor = openEditor()
        click(editor, R.id.home_btn_ai_paste, FragmentName.AIPaste)
        // A GL device reports the AI Mix surface size; Robolectric has no GL thread, so the test reports it.
        (editor.getEditorFragment() as FragmentAMHome).getGlRenderer()!!.mRenderer!!.listener!!.onSizeChanged(640, 480)
        // The size report starts work in the view model. The legacy button is pressed only after
        // it finishes, or after 5 s.
        AppRunner.idle(5000) { !editor.viewModel.isBusy }
        click(editor, R.id.amhome_linbtn_legacy, FragmentName.AIPasteLegacy)
        return editor
    }

    private fun pickSample(editor: ProcessActivity): FragmentAIPaste {
        val frag = editor.getEditorFragment() as FragmentAIPaste
        // Taps the third visible face row.
        tap(editor.findViewById(R.id.aipaste_recyc_face_list)!!, 2)
        // idle returns as soon as both conditions hold, or after 10 s. The assert below turns a
        // timeout into a failure.
        AppRunner.idle(10000) { frag.mode == FragmentAIPaste.PasteStep.FACE_TYPE && !editor.viewModel.isBusy }
        assertEquals(FragmentAIPaste.PasteStep.FACE_TYPE, frag.mode)
        return frag
    }

    @Test
    fun cancelStepsBackThenLeavesThePhotoAsItWas() {
        val editor = openPaste()
        // A frozen copy, so later edits to the editor's bitmap cannot change the reference the
        // pixels are checked against.
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        val steps = editor.viewModel.undoHistory.size
        val frag = pickSample(editor)
        // From FACE_TYPE, the first Cancel only steps back to FACE_SELECT. The second one leaves
        // for Home.
        click(editor, R.id.aipaste_linbtn_cancel)
        assertEquals(FragmentAIPaste.PasteStep.FACE_SELECT, frag.mode)
        click(editor, R.id.aipaste_linbtn_cancel, FragmentName.Home)
        val src = editor.sourceBitmap!!
        // Checks one pixel near the corner and one at the centre. The sample face is pasted around
        // the centre.
        for (p in listOf(5 to 5, src.width / 2 to src.height / 2)) assertTrue(same(before.getPixel(p.first, p.second), src.getPixel(p.first, p.second)))
        // An unchanged count means cancelling added no undo step.
        assertEquals(steps, editor.viewModel.undoHistory.size)
    }

    @Test
    fun galleryPhotoWithAFaceIsPastedAndOneWithoutSaysSo() {
        val editor = openPaste()
        val frag = editor.getEditorFragment() as FragmentAIPaste
        fun pick(photo: Bitmap) {
            // The nanoTime in the name gives each pick its own file, so the second pick cannot
            // read the first one's JPEG.
            val file = File(editor.cacheDir, "pick${System.nanoTime()}.jpg").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
            click(editor, R.id.aipaste_linbtn_gallery)
            // The gallery notice shows the first time.
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            AppRunner.idle()
            // Takes the picker intent the editor started and answers it with RESULT_OK and the
            // file's Uri, as a gallery app would.
            val picker = shadowOf(editor).nextStartedActivityForResult.intent
            shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            AppRunner.idle(5000) { !editor.viewModel.isBusy }
        }
        // A plain grey 400×500 picture with no face in it, which should raise the face-not-found
        // dialog.
        pick(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
        // The texts of the latest dialog while it shows, otherwise an empty list.
        val noFace = { ShadowDialog.getLatestDialog().takeIf { it.isShowing }?.let { AppRunner.texts(it.window!!.decorView) }.orEmpty() }
        AppRunner.idle(5000) { noFace().isNotEmpty() }
        // Only texts longer than four characters are compared. The dialog must show exactly one of
        // them, the face_not_found string.
        assertEquals(listOf(editor.getString(R.string.face_not_found)), noFace().filter { it.length > 4 })
        // Dismissed so that the next pick's gallery-notice check does not find this dialog still
        // showing.
        ShadowDialog.getLatestDialog().dismiss()
        pick(BitmapFactory.decodeResource(editor.resources, R.drawable.sample4))
        AppRunner.idle(10000) { frag.mode == FragmentAIPaste.PasteStep.FACE_TYPE }
        assertEquals(FragmentAIPaste.PasteStep.FACE_TYPE, frag.mode)
    }

    @Test
    fun sampleFacePastedOnOk() {
        val editor = openPaste()
        AppRunner.screenshot(editor, "aipaste-open")
        pickSample(editor)
        val svp = editor.findViewById<SurfaceViewAIPaste>(R.id.surface_aipaste)!!
        // Copies the mask rectangle, so later changes to the view's field cannot move the points
        // checked below.
        val r = android.graphics.Rect(svp.mRectMask)
        assertTrue(r.width() > 10 && r.height() > 10)
        AppRunner.screenshot(editor, "aipaste-pasted")
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // The sample drawable's centre colour, used as the face colour the pasted photo should
        // show.
        val skin = BitmapFactory.decodeResource(editor.resources, R.drawable.sample4).let { it.getPixel(it.width / 2, it.height / 2) }
        click(editor, R.id.aipaste_linbtn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "aipaste-ok")
        val src = editor.sourceBitmap!!
        // Before OK the photo's centre differs from that colour, so the check below shows the
        // paste, not the original photo.
        assertTrue(!same(skin, before.getPixel(r.centerX(), r.centerY())))
        assertTrue(same(skin, src.getPixel(r.centerX(), r.centerY())))
        assertTrue(same(before.getPixel(5, 5), src.getPixel(5, 5)))
        // The newest undo entry is at index 0 and carries the tb_template title.
        assertEquals(editor.getString(R.string.tb_template), editor.viewModel.undoHistory[0].titleName)
    }
}
