/*
 * Robolectric tests of AI Mix and of the AI Position screen that follows it. mix goes from Home to
 * AI Mix and reports the surface size as a GL device would. It waits for 468 primary mesh points
 * and can tap the first sample to mesh a second face. position picks Automatic, writes a green
 * crop of the photo's face box to the view model's faceData path, and sends MSG_CAPTURE with the
 * mesh moved into the box; this opens AI Position. The tests there move, erase, rotate, scale,
 * blend and cancel, and they judge the result by how much greener sourceBitmap's pixels became.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import capture.CaptureFinishData
import java.io.File
import android.view.MotionEvent
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.consent.FileUtil
import app.consent.FirstInit
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.EditorRunner.waitFor
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.aimixhome.FragmentAMHome
import com.velvitia.face.follow.ui.aimixposition.SurfaceViewAMPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiMixTest {
    /**
     * Sends a down at (x, y), then one move for each value in moves, offset along x only, then an
     * up at the last offset (x itself if there are none). All events share down time t. For
     * example, moves 0, d/2, d end the drag at x + d.
     */
    private fun tap(v: View, x: Float, y: Float, vararg moves: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        moves.forEach { v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + it, y, 0)) }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + (moves.lastOrNull() ?: 0f), y, 0))
        AppRunner.idle(300)
    }

    /** From Home to AI Mix with a sample target meshed; returns the AI Mix fragment. */
    private fun mix(editor: ProcessActivity, sample: Boolean = true): FragmentAMHome {
        click(editor, R.id.home_btn_ai_paste, FragmentName.AIPaste)
        val frag = editor.getEditorFragment() as FragmentAMHome
        // A GL device reports the surface size; Robolectric has no GL thread, so the test reports it.
        frag.getGlRenderer()!!.mRenderer!!.listener!!.onSizeChanged(640, 480)
        // Waits up to 3 s for at least 468 primary points, then requires exactly 468.
        AppRunner.idle(3000) { editor.primaryItems.size >= 468 }
        assertEquals(468, editor.primaryItems.size)
        assertEquals(FragmentAMHome.Step.STEP_TARGET_SEL, frag.getCurrentStep())
        // With sample false, AI Mix is left at target selection with no secondary face.
        if (!sample) return frag
        val list = editor.findViewById<RecyclerView>(R.id.amhome_recycler_face)
        // findViewHolderForAdapterPosition returns null unless the first item is laid out, so the
        // !! fails the test if the list has not drawn yet.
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

    @Test
    fun leavingAiMixWithBackKeepsEarlierEdits() {
        val editor = openEditor()
        val original = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        click(editor, R.id.home_btn_partial, FragmentName.Partial)
        val parts = editor.findViewById<RecyclerView>(R.id.partial_recyc_partial)
        // The item at position 6 is scrolled into view and laid out first; findViewByPosition
        // returns null for rows that are not laid out.
        parts.scrollToPosition(6); AppRunner.idle(300)
        parts.layoutManager!!.findViewByPosition(6)!!.let { tap(parts, it.left + it.width / 2f, it.top + it.height / 2f) }
        // Four presses on the increase button make a visible change, which the assertFalse below
        // relies on.
        repeat(4) { click(editor, R.id.partial_linbtn_inc_col) }
        click(editor, R.id.partial_linbtn_partial_ok, FragmentName.Home)
        val edited = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // Enters AI Mix without a target and leaves it with Back. The preview must equal the copy
        // taken after the Partial edit, and that copy must differ from the original.
        mix(editor, sample = false)
        click(editor, R.id.amhome_linbtn_back, FragmentName.Home)
        assertFalse(original.sameAs(edited))
        assertTrue(edited.sameAs(editor.previewBitmap))
    }

    @Test
    fun aiMixGalleryTargetIsSavedAndDetected() {
        val editor = openEditor()
        mix(editor, sample = false)
        // Copies sample 1 into the cache as friend.jpg, overwriting any earlier copy, and uses it
        // as the gallery answer.
        val pick = File(FirstInit.INSTANCE.getSamplePath(editor, 1)!!).copyTo(File(editor.cacheDir, "friend.jpg"), true)
        click(editor, R.id.amhome_linbtn_gallery)
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pick)))
        AppRunner.idle(15000) { editor.secondaryItems.size >= 468 }
        assertEquals(468, editor.secondaryItems.size)
        assertTrue(editor.viewModel.isFaceDetected())
        val saved = FileUtil.INSTANCE.getFilesDirectory(editor)!!.listFiles()!!.map { it.name }
        // Some saved file must match aimix_friend_<digits>_<digits>.jpg. The list of names becomes
        // the failure message.
        assertTrue(saved.toString(), saved.any { Regex("aimix_friend_\\d+_\\d+\\.jpg").matches(it) })
    }

    @Test
    fun aiMixManualModeSlidersAndBack() {
        val editor = openEditor()
        val vm = editor.viewModel
        val frag = mix(editor)
        // A GL device answers the drawn target with its teeth ratio; in range, so the teeth slider shows.
        val h = frag.getGlRenderer()!!.mRenderer!!.handler!!
        // 0.5 is the teeth ratio sent with MSG_MODE; the message moves AI Mix on to mode
        // selection.
        h.sendMessage(h.obtainMessage(FragmentAMHome.MSG_MODE, 0.5f))
        AppRunner.idle(300)
        assertEquals(FragmentAMHome.Step.STEP_MODE_SEL, frag.getCurrentStep())
        click(editor, R.id.amhome_linbtn_manual)
        assertEquals(FragmentAMHome.Step.STEP_FACESYNC, frag.getCurrentStep())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.amhome_lin_teeth).visibility)
        assertFalse(vm.isEyeOn())
        // Setting progress runs the seek bars' listeners, so a face-sync value of 40 lands in the
        // view model's aiMode.
        editor.findViewById<SeekBar>(R.id.amhome_seek_facesync).progress = 40
        editor.findViewById<SeekBar>(R.id.amhome_seek_teetalpha).progress = 30
        assertEquals(40, vm.aiMode)
        AppRunner.screenshot(editor, "aimix-manual")
        // Back returns to mode selection and resets aiMode to DEFAULT_FACESYNC, undoing the 40.
        click(editor, R.id.amhome_linbtn_back)
        assertEquals(FragmentAMHome.Step.STEP_MODE_SEL, frag.getCurrentStep())
        assertEquals(FragmentAMHome.DEFAULT_FACESYNC, vm.aiMode)
        click(editor, R.id.amhome_linbtn_manual)
        click(editor, R.id.amhome_linbtn_next)
        // After Manual and Next, faceData points at the temporary base-face path.
        assertEquals(FileUtil.INSTANCE.getTmpBaseFacePath(editor), vm.faceData)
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
        // Each primary point becomes an x, y pair relative to the box's top-left corner, giving
        // two floats per point.
        val mesh = editor.primaryItems.flatMap { listOf(it.x - box.left, it.y - box.top) }.toFloatArray()
        val h = frag.getGlRenderer()!!.mRenderer!!.handler!!
        // The message carries the box's left and top, another copy of the box, and the mesh. The
        // test then waits for AI Position to open.
        h.sendMessage(h.obtainMessage(FragmentAMHome.MSG_CAPTURE, CaptureFinishData(box.left, box.top, Rect(box), mesh)))
        waitFor(editor, FragmentName.AIPosition)
        return box
    }

    @Test
    fun aiPositionMovesErasesWithUndoAndAppliesFaceType() {
        val editor = openEditor()
        val vm = editor.viewModel
        // Template's Skin item caches its tune of the photo as it is.
        EditorRunner.templateSkin(editor); click(editor, R.id.warptemplate_linbtn_cancel, FragmentName.Home)
        val box = position(editor)
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        val sv = editor.findViewById<View>(R.id.surface_amposition)!!
        // 40 dp converted to pixels by the display density.
        val d = 40 * editor.resources.displayMetrics.density
        // Drags from the surface's centre to the right in two steps, d/2 and then d.
        tap(sv, sv.width / 2f, sv.height / 2f, 0f, d / 2, d)
        click(editor, R.id.amposition_linbtn_erase)
        val face = (sv as SurfaceViewAMPosition).mBmpTargetDraw!!
        // Counts the fully transparent pixels of the face bitmap, those whose top byte (alpha) is
        // 0.
        val holes = { IntArray(face.width * face.height).also { face.getPixels(it, 0, face.width, 0, 0, face.width, face.height) }.count { it ushr 24 == 0 } }
        val unerased = holes(); val whole = face.copy(Bitmap.Config.ARGB_8888, false)
        // The number of paths in the last entry of the position state's dataList, that is, the
        // erase strokes recorded.
        val strokes = { vm.positionState.dataList.last().paths.size }
        // Two rounds of a stroke and Undo leave every pixel of the face, its soft outline included, as it was.
        repeat(2) {
            // A device draws the stroke as it goes; here one drawing stands in for those frames.
            val t = SystemClock.uptimeMillis()
            // -1 is not a MotionEvent action. It marks where the screenshot is taken, between the
            // move and the up.
            for ((a, dx) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f, -1 to 0f, MotionEvent.ACTION_UP to 30f))
                if (a < 0) AppRunner.screenshot(editor, "aiposition-erasing") else sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, a, sv.width / 2f + dx, sv.height / 2f, 0))
            AppRunner.idle(300)
            // Each round must record exactly one path and make more pixels transparent. Undo must
            // then leave no path.
            assertEquals(1, strokes())
            assertTrue(holes() > unerased)
            click(editor, R.id.amposition_linbtn_undo)
            assertEquals(0, strokes())
        }
        // sameAs compares every pixel, so the two rounds of Undo must restore the face bitmap
        // exactly.
        assertTrue(whole.sameAs(face))
        AppRunner.screenshot(editor, "aiposition")
        click(editor, R.id.amposition_linbtn_ok, FragmentName.Home)
        val after = editor.sourceBitmap!!
        val cx = box.centerX(); val cy = box.centerY()
        // Moved right by 40 px; inside the face the green shows, outside the face oval (box corner) the photo stays.
        assertTrue(Color.green(after.getPixel(cx + 40, cy)) > Color.green(before.getPixel(cx + 40, cy)) + 40)
        // (box.left + 42, box.top + 2) lies in the box's top corner, outside the oval. It must
        // match the old photo exactly, not just closely.
        assertEquals(before.getPixel(box.left + 42, box.top + 2), after.getPixel(box.left + 42, box.top + 2))
        AppRunner.screenshot(editor, "aiposition-applied")
        // Template then tunes the placed face, not the photo cached before it.
        val shown = EditorRunner.templateSkin(editor)
        // The Skin result must show the green face too, proving that the Template cache was
        // refreshed after the placement.
        assertTrue(Color.green(shown.getPixel(cx + 40, cy)) > Color.green(before.getPixel(cx + 40, cy)) + 40)
    }

    /**
     * Positive when after is greener than before at (x, y), negative when it is less green.
     */
    private fun greener(before: Bitmap, after: Bitmap, x: Int, y: Int) = Color.green(after.getPixel(x, y)) - Color.green(before.getPixel(x, y))

    /** Bounds of the pixels the green face turned green. */
    private fun greened(before: Bitmap, after: Bitmap) = Rect(after.width, after.height, 0, 0).apply {
        // The rect starts inverted, at (width, height, 0, 0), and each pixel more than 25 greener
        // widens it to reach that pixel. If no pixel qualifies, it stays inverted and has a
        // negative width.
        for (y in 0 until after.height) for (x in 0 until after.width) if (greener(before, after, x, y) > 25) union(x, y)
    }

    @Test
    fun aiPositionRotatesAndScales() {
        val editor = openEditor()
        val box = position(editor)
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        val rotate = editor.findViewById<View>(R.id.amposition_linbtn_rotate_right)
        // The eighteen presses are what the asserts below treat as a quarter turn.
        repeat(18) { rotate.performClick() }
        // Scale progress 0 is the setting the asserts treat as half height.
        editor.findViewById<SeekBar>(R.id.amposition_seek_scale_y).progress = 0
        AppRunner.screenshot(editor, "aiposition-rotated")
        click(editor, R.id.amposition_linbtn_ok, FragmentName.Home)
        // Half as tall, then a quarter turn: the face lies as wide as half its height and as tall as its width.
        val g = greened(before, editor.sourceBitmap!!)
        // Each side may be off by up to 12% of the box's matching side.
        assertEquals(box.height() / 2f, g.width().toFloat(), box.height() * 0.12f)
        assertEquals(box.width().toFloat(), g.height().toFloat(), box.width() * 0.12f)
    }

    @Test
    fun aiPositionFaceTypeHairAndBlend() {
        // A dark patch (hair, to the hair mask) in the middle of the face.
        val editor = openEditor { it.drawRect(it.width / 2f - 12, it.height / 2f - 12, it.width / 2f + 12, it.height / 2f + 12, Paint()) }
        val box = position(editor)
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // The face box shrunk by a twentieth of its size on each side. The greened area must fit
        // inside it.
        val whole = Rect(box).apply { inset(box.width() / 20, box.height() / 20) }
        click(editor, R.id.amposition_linbtn_facetype)
        // The second press on the face-type button brings it to "Face: inside".
        click(editor, R.id.amposition_linbtn_facetype)
        assertEquals("Face: inside", editor.findViewById<TextView>(R.id.amposition_linbtn_facetype).text)
        click(editor, R.id.amposition_linbtn_hair)
        AppRunner.screenshot(editor, "aiposition-hair")
        // OK drops the session files, the hair mask among them.
        val mask = BitmapFactory.decodeFile(FileUtil.INSTANCE.getTmpHairMaskPath(editor, "0"))
        click(editor, R.id.amposition_linbtn_blend)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.amposition_lin_blend).visibility)
        editor.findViewById<SeekBar>(R.id.amposition_seek_alpha).progress = 50
        AppRunner.screenshot(editor, "aiposition-blend")
        click(editor, R.id.amposition_linbtn_ok, FragmentName.Home)
        val after = editor.sourceBitmap!!
        // Face inside only: the part kept is well within the outline's box.
        val g = greened(before, after)
        // The greened bounds must fit inside the inset box and be narrower than 80% of the box.
        assertTrue("$g in $whole", whole.contains(g) && g.width() < box.width() * 0.8f)
        // The photo's hair (its dark pixels) stays over the face; elsewhere the face shows at half strength.
        val mid = Rect(g).apply { inset(g.width() / 5, g.height() / 5) }
        val inside = (mid.top until mid.bottom).flatMap { y -> (mid.left until mid.right).map { x -> x to y } }
        // The first opaque mask pixel (alpha over 250), where the dark patch counts as hair.
        val hair = inside.first { (x, y) -> Color.alpha(mask.getPixel(x, y)) > 250 }
        assertTrue(greener(before, after, hair.first, hair.second) < 35)
        val (x, y) = inside.first { (x, y) -> Color.alpha(mask.getPixel(x, y)) == 0 }
        val g0 = Color.green(before.getPixel(x, y))
        // Half strength moves the photo's green halfway to 255, within ±8. For example, green 100
        // should become 177.5.
        assertEquals(g0 + (255 - g0) * 0.5f, Color.green(after.getPixel(x, y)).toFloat(), 8f)
    }

    @Test
    fun aiPositionCancelLeavesPhoto() {
        val editor = openEditor()
        position(editor)
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // Cancel returns to the AI Mix screen with the photo pixel for pixel unchanged.
        click(editor, R.id.amposition_linbtn_cancel, FragmentName.AIPaste)
        assertTrue(before.sameAs(editor.sourceBitmap))
    }
}
