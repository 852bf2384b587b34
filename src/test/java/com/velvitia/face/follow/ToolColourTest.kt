/*
 * Robolectric tests of the editor's colour tools: filters, blemish repair and hair colour. Each
 * test opens the editor on a generated photo through EditorRunner.openEditor and moves between
 * tools with click, naming the fragment expected afterwards. Views are driven with synthetic
 * touches. settle waits until the view model is no longer busy and the progress bar is gone, so
 * pixel checks read a finished result. Results are judged per channel on sourceBitmap or
 * previewBitmap pixels with ch and near, and committed steps by the title of the first undo entry.
 */
package com.velvitia.face.follow

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import org.robolectric.shadows.ShadowDialog
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import app.filter.FragmentFilter
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.blemish.SurfaceViewBlemish
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ToolColourTest {
    /**
     * Sends a down and an up at one point with a shared down time, then lets the main looper run
     * 300 ms so the tap's handlers finish.
     */
    private fun tap(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, a, x, y, 0))
        AppRunner.idle(300)
    }
    /**
     * Hands AppRunner.idle a budget of 8000 and a condition needing both an idle view model and a
     * GONE progress bar. Checking only one of them could read pixels while work is still running.
     */
    private fun settle(editor: ProcessActivity) = AppRunner.idle(8000) { !editor.viewModel.isBusy && editor.findViewById<View>(R.id.process_lin_progress)!!.visibility == View.GONE }
    /**
     * Returns channel k of an ARGB int: k=0 shifts by 16 for red, k=1 by 8 for green, k=2 by 0 for
     * blue. For Color.rgb(90, 40, 30), k=0 gives 90 and k=2 gives 30.
     */
    private fun ch(c: Int, k: Int) = c shr (16 - 8 * k) and 255
    /**
     * True when red, green and blue each differ by at most tol. Alpha is not compared.
     */
    private fun near(a: Int, b: Int, tol: Int = 12) = (0..2).all { abs(ch(a, it) - ch(b, it)) <= tol }

    /** Opens the filter list (unless [open] is false) and taps its item [pos] (1 is Peanuts). */
    private fun pickFilter(editor: ProcessActivity, pos: Int, open: Boolean = true) {
        if (open) click(editor, R.id.home_btn_filter, FragmentName.Filter)
        val list = editor.findViewById<RecyclerView>(R.id.filter_recyc_list)!!
        // Idles the looper in 50 ms steps, at most 40 times, until the list has a view holder for
        // pos. The !! below fails if it never appears.
        repeat(40) { if (list.findViewHolderForAdapterPosition(pos) == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val row = list.findViewHolderForAdapterPosition(pos)!!.itemView
        // row.left and row.top are relative to the list, so the tap goes to the parent at the
        // row's centre.
        tap(row.parent as View, row.left + row.width / 2f, row.top + row.height / 2f)
        settle(editor)
    }

    @Test
    fun filterOkBakesThePresetCurves() {
        val editor = openEditor()
        val src = editor.sourceBitmap!!
        // The filter writes into the same sourceBitmap object that is read after OK, so the
        // baseline must be a separate copy.
        val before = src.copy(Bitmap.Config.ARGB_8888, false)
        pickFilter(editor, 1)
        AppRunner.screenshot(editor, "filter-peanuts")
        click(editor, R.id.filter_linbtn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "filter-ok")
        assertEquals(editor.getString(R.string.tb_filter), editor.viewModel.undoHistory[0].titleName)
        // Peanuts lifts red's shadows and pulls blue down, at the 80% strength the list sets.
        val x = src.width / 2; val y = src.height / 2
        // Red must not drop, and blue must fall by more than an eighth of its old value. For
        // example, blue 160 must end below 140.
        val b = before.getPixel(x, y); val a = src.getPixel(x, y)
        assertTrue(ch(a, 0) >= ch(b, 0) && ch(b, 2) - ch(a, 2) > ch(b, 2) / 8)
    }

    @Test
    fun filterAtZeroStrengthOrCancelLeavesThePhoto() {
        val editor = openEditor()
        val src = editor.sourceBitmap!!
        val before = src.copy(Bitmap.Config.ARGB_8888, false)
        pickFilter(editor, 1)
        // A cancel after choosing filter 1, then filter 2 at strength 0 with OK, must both leave
        // the left-edge and centre pixels within 2 per channel.
        click(editor, R.id.filter_linbtn_cancel, FragmentName.Home)
        pickFilter(editor, 2)
        editor.findViewById<SeekBar>(R.id.filter_seekbar)!!.progress = 0
        click(editor, R.id.filter_linbtn_ok, FragmentName.Home)
        for (x in intArrayOf(5, src.width / 2)) assertTrue(near(before.getPixel(x, src.height / 2), src.getPixel(x, src.height / 2), 2))
    }

    @Test
    fun filterSwipeStepsAndASketchTurnsThePhotoGrey() {
        val editor = openEditor()
        click(editor, R.id.home_btn_filter, FragmentName.Filter)
        val surface = editor.findViewById<View>(R.id.surface_filter)!!
        val t = SystemClock.uptimeMillis(); val y = surface.height / 2f
        // Two leftward swipes, 500 ms apart. Each goes down at x 250, moves to 190 and 130, and
        // lifts at 70, with settle after each. Afterwards the selected position must be 1.
        repeat(2) { for ((i, a) in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            surface.dispatchTouchEvent(MotionEvent.obtain(t + it * 500, t + it * 500 + i * 20L, a, 250f - i * 60f, y, 0)); settle(editor) }
        assertEquals(1, (editor.getEditorFragment() as FragmentFilter).selectedPosition)
        click(editor, R.id.filter_tvbtn_sketch)
        // Looks up the first adapter position whose item has type 2 instead of assuming a fixed
        // index.
        val sketch = (editor.getEditorFragment() as FragmentFilter).filterAdapter.adapter!!.let { a -> (0 until a.itemCount).first { a.getItem(it)!!.type == 2 } }
        // open is false because the filter screen is already showing.
        pickFilter(editor, sketch, false)
        AppRunner.screenshot(editor, "filter-sketch")
        click(editor, R.id.filter_linbtn_ok, FragmentName.Home)
        val c = editor.sourceBitmap!!.let { it.getPixel(it.width / 2, it.height / 2) }
        // A grey pixel has near-equal channels, so red and green must each be within 8 of blue.
        assertTrue(abs(ch(c, 0) - ch(c, 2)) < 8 && abs(ch(c, 1) - ch(c, 2)) < 8)
    }

    @Test
    fun blemishRepaintsTheSpotFromTheSource() {
        var spot = 0f to 0f
        // The lambda draws on the photo before the editor opens. A dark dot of radius 7 at half
        // width and 45% height is the blemish, and spot keeps its photo coordinates.
        val editor = openEditor { c -> spot = c.width / 2f to c.height * 0.45f
            c.drawCircle(spot.first, spot.second, 7f, Paint().apply { color = Color.rgb(90, 40, 30) }) }
        click(editor, R.id.home_btn_blemish, FragmentName.Blemish)
        // Opening the tool also starts a help screen. Its helptype extra must be 1, and that
        // intent is started separately for a screenshot.
        val help = shadowOf(editor).nextStartedActivity
        assertEquals(1, help.getIntExtra("helptype", 0))
        AppRunner.screenshot(AppRunner.start(help), "blemish-help")
        val view = { editor.findViewById<SurfaceViewBlemish>(R.id.surface_blemish)!! }
        // mapPoints turns the spot's photo coordinates into view coordinates with the editor's
        // display matrix, which is where touches on the surface land.
        val p = floatArrayOf(spot.first, spot.second).also { editor.viewModel.matrix.mapPoints(it) }
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // Two spots, then Back: Home shows the photo as it was.
        val shown = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        tap(view(), p[0], p[1]); tap(view(), p[0] + 60, p[1])
        click(editor, R.id.blemish_linbtn_back, FragmentName.Home)
        // Back must drop both taps, so the preview equals the copy taken before them.
        assertTrue(shown.sameAs(editor.previewBitmap))
        click(editor, R.id.home_btn_blemish, FragmentName.Blemish)
        tap(view(), p[0], p[1])
        // Undo takes back the single tap, so after OK the spot must be within 2 per channel of the
        // original.
        click(editor, R.id.blemish_linbtn_undo)
        click(editor, R.id.blemish_linbtn_ok, FragmentName.Home)
        assertTrue(near(before.getPixel(spot.first.toInt(), spot.second.toInt()), editor.sourceBitmap!!.getPixel(spot.first.toInt(), spot.second.toInt()), 2))
        click(editor, R.id.home_btn_blemish, FragmentName.Blemish)
        tap(view(), p[0], p[1])
        AppRunner.screenshot(editor, "blemish-patched")
        // mPointBaseTexture is read before OK. After OK, the pixel at the spot must be within 24
        // per channel of the source pixel at that point.
        val base = view().mPointBaseTexture
        click(editor, R.id.blemish_linbtn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "blemish-ok")
        val src = editor.sourceBitmap!!
        val source = src.getPixel(base.x.toInt(), base.y.toInt())
        assertTrue(near(source, src.getPixel(spot.first.toInt(), spot.second.toInt()), 24))
        assertEquals(editor.getString(R.string.tb_blemish), editor.viewModel.undoHistory[0].titleName)
    }

    @Test
    fun hairColourTintsOnlyTheHair() {
        var hair = 0 to 0
        // Draws a brown oval across the top quarter as hair. hair is its centre, at 15% of the
        // height.
        val editor = openEditor { c -> hair = c.width / 2 to (c.height * 0.15f).toInt()
            c.drawOval(c.width * 0.2f, c.height * 0.06f, c.width * 0.8f, c.height * 0.26f, Paint().apply { color = Color.rgb(70, 45, 30) }) }
        val src = editor.sourceBitmap!!
        val before = src.copy(Bitmap.Config.ARGB_8888, false)
        val b4 = { p: Pair<Int, Int> -> before.getPixel(p.first, p.second) }
        click(editor, R.id.home_btn_haircolor, FragmentName.Hair)
        settle(editor)
        // Cancel with no action must leave the hair pixel within 2 per channel.
        click(editor, R.id.hair_linbtn_cancel, FragmentName.Home)
        assertTrue(near(b4(hair), src.getPixel(hair.first, hair.second), 2))
        click(editor, R.id.home_btn_haircolor, FragmentName.Hair)
        settle(editor)
        click(editor, R.id.hair_linbtn_color)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Collects every SeekBar under a view tree, depth first. The first one found in the dialog
        // gets progress 120 before the positive button is pressed.
        fun bars(v: View): List<SeekBar> = if (v is SeekBar) listOf(v) else (v as? ViewGroup)?.children?.flatMap { bars(it) }?.toList().orEmpty()
        bars(dialog.window!!.decorView)[0].progress = 120
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle(300)
        AppRunner.screenshot(editor, "hair-tinted")
        click(editor, R.id.hair_linbtn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "hair-ok")
        val b = before.getPixel(hair.first, hair.second); val a = src.getPixel(hair.first, hair.second)
        // Green at the hair must rise by more than 20 and blue must not rise. The centre, the
        // top-right corner and (5, 350) must each stay within 2 per channel.
        assertTrue(ch(a, 1) - ch(b, 1) > 20 && ch(a, 2) <= ch(b, 2))
        for ((x, y) in listOf(src.width / 2 to src.height / 2, src.width - 5 to 5, 5 to 350)) assertTrue(near(before.getPixel(x, y), src.getPixel(x, y), 2))
        // On a photo where no face was found, OK saves the step and returns Home as well.
        val plain = openEditor { it.drawColor(Color.GRAY) }
        click(plain, R.id.home_btn_haircolor, FragmentName.Hair)
        settle(plain)
        click(plain, R.id.hair_linbtn_ok, FragmentName.Home)
        assertEquals(plain.getString(R.string.tb_haircolor), plain.viewModel.undoHistory[0].titleName)
    }
}
