/*
 * Robolectric tests of the background editor. open goes from Home to the background screen and
 * sets its seek bar to 50. stroke drags a finger across the surface's middle, which paints the
 * surface's maskBitmap. toBackgroundStep copies that mask and presses Next. pick taps a list item
 * and waits until the surface replaces its lower bitmap. The tests count marked mask pixels, or
 * compare pixels under the mask, which must stay, with those outside it, which an effect may
 * change.
 */
package com.velvitia.face.follow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.EditorRunner.waitFor
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.background.BackgroundFragment
import com.velvitia.face.follow.ui.background.SurfaceViewBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private fun same(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 24 }
    private fun surface(e: ProcessActivity) = e.findViewById<SurfaceViewBackground>(R.id.surface_background)!!
    private fun fragment(e: ProcessActivity) = e.getEditorFragment() as BackgroundFragment
    /**
     * Counts pixels whose low byte (blue) is above 127.
     */
    private fun marked(m: Bitmap) = IntArray(m.width * m.height).also { m.getPixels(it, 0, m.width, 0, 0, m.width, m.height) }.count { (it and 255) > 127 }

    private fun open(template: Boolean = false): ProcessActivity {
        val editor = openEditor()
        // Template's Skin item caches its tune of the photo as it is.
        if (template) { EditorRunner.templateSkin(editor); click(editor, R.id.warptemplate_linbtn_cancel, FragmentName.Home) }
        click(editor, R.id.home_btn_background, FragmentName.Background)
        editor.findViewById<SeekBar>(R.id.background_seekbar)!!.progress = 50
        return editor
    }

    /** Taps the list's item at [pos] as a finger does. */
    private fun pick(e: ProcessActivity, pos: Int) {
        val rv = e.findViewById<RecyclerView>(R.id.background_recycler)!!
        rv.scrollToPosition(pos); AppRunner.idle(300)
        // Moves the main looper's clock on by a second, so the coming tap is not read as the
        // second half of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // no double tap
        // lower holds the bitmap from before the tap, so the wait below can see it being replaced.
        val v = rv.findViewHolderForAdapterPosition(pos)!!.itemView; val t = SystemClock.uptimeMillis(); val lower = surface(e).mBitmapLower
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, a, v.left + v.width / 2f, v.top + v.height / 2f, 0))
        // !== compares references, so the wait ends only when the surface holds a new bitmap
        // object.
        AppRunner.idle(5000) { surface(e).mBitmapLower !== lower }
        AppRunner.idle(300)
    }

    /** Paints the stroke and goes on to the background step; returns the mask painted. */
    private fun toBackgroundStep(e: ProcessActivity): Bitmap {
        stroke(e)
        val mask = surface(e).maskBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        click(e, R.id.background_linbtn_next)
        AppRunner.idle(5000) { e.findViewById<View>(R.id.toolbox_background_background)!!.visibility == View.VISIBLE }
        AppRunner.idle(300)
        return mask
    }

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    /**
     * Unlike same, the limit d is inclusive and set by each caller.
     */
    private fun near(a: Int, b: Int, d: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) <= d }

    /** A finger stroke across the middle of the view, from a quarter to three quarters of its width. */
    private fun stroke(e: ProcessActivity) {
        val s = surface(e); val t = SystemClock.uptimeMillis(); val y = s.height / 2f
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.width / 4f, y, 0))
        // Ten moves of a twentieth of the width each. On a 400 px wide view the finger goes from
        // 100 to 300 in steps of 20, where the up lands.
        for (i in 1..10) s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, s.width / 4f + i * s.width / 20f, y, 0))
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, s.width * 3 / 4f, y, 0))
        AppRunner.idle(500)
    }

    @Test
    fun strokeMarksTheMaskAndUndoClearsIt() {
        val e = open()
        // A freshly opened mask has no marked pixels.
        assertEquals(0, marked(surface(e).maskBitmap!!))
        stroke(e)
        AppRunner.screenshot(e, "background-mask")
        assertTrue(marked(surface(e).maskBitmap!!) > 0)
        click(e, R.id.background_linbtn_undo)
        assertEquals(0, marked(surface(e).maskBitmap!!))
    }

    @Test
    fun dilateGrowsAndErodeShrinksTheMask() {
        val e = open()
        stroke(e)
        val n = marked(surface(e).maskBitmap!!)
        click(e, R.id.background_linbtn_dilate)
        AppRunner.screenshot(e, "background-dilated")
        // Dilate must mark more pixels, and Undo must restore the exact count from before it.
        assertTrue(marked(surface(e).maskBitmap!!) > n)
        click(e, R.id.background_linbtn_undo)
        assertEquals(n, marked(surface(e).maskBitmap!!))
        click(e, R.id.background_linbtn_erode)
        // Erode must shrink the mask without emptying it.
        assertTrue(marked(surface(e).maskBitmap!!) in 1 until n)
    }

    @Test
    fun effectsChangeOnlyTheBackground() {
        val e = open()
        val draw = surface(e).mBitmapDraw!!
        val m = pixels(toBackgroundStep(e)); val d = pixels(draw)
        // Item 0 must leave the background as drawn. Items 1 to 4 must change at least one pixel
        // outside the mask.
        for (pos in 0..4) {
            pick(e, pos)
            // Renders the current effect onto a mutable copy of the drawn bitmap, without touching
            // the surface's own bitmap.
            val out = draw.copy(Bitmap.Config.ARGB_8888, true).also { surface(e).drawBackground(Canvas(it)) }
            val o = pixels(out)
            // Pixels the mask covers almost fully (above 250) must stay within 2 of the drawn
            // picture.
            assertTrue(m.indices.filter { m[it] and 255 > 250 }.all { near(o[it], d[it], 2) })
            // Counts unmasked pixels (mask value 0) that moved by more than 12 in some channel.
            val changed = m.indices.count { m[it] and 255 == 0 && !near(o[it], d[it], 12) }
            assertTrue("effect $pos", if (pos == 0) changed == 0 else changed > 0)
        }
    }

    @Test
    fun bundledBackgroundShowsBehindThePersonAfterOk() {
        val e = open(template = true)
        val before = e.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        val m = pixels(toBackgroundStep(e))
        // Item 5 is the bundled background whose blue corner the asserts below expect.
        pick(e, 5)
        AppRunner.screenshot(e, "background-replaced")
        click(e, R.id.background_linbtn_ok, FragmentName.Home)
        AppRunner.screenshot(e, "background-result")
        val src = e.sourceBitmap!!; val s = pixels(src); val b = pixels(before)
        assertTrue(m.indices.filter { m[it] and 255 > 250 }.all { near(s[it], b[it], 2) })
        val corner = src.getPixel(2, 2)
        // The corner must be far bluer than red, differing by more than 80.
        assertTrue((corner and 255) - (corner shr 16 and 255) > 80)
        assertEquals(e.getString(R.string.tb_background), e.viewModel.undoHistory[0].titleName)
        // Template then tunes the new background, not the photo cached before it.
        val shown = EditorRunner.templateSkin(e).getPixel(2, 2)
        assertTrue((shown and 255) - (shown shr 16 and 255) > 80)
    }

    @Test
    fun cancelLeavesThePicture() {
        val e = open()
        val before = pixels(e.sourceBitmap!!); val steps = e.viewModel.undoHistory.size
        stroke(e)
        // Back returns to Home with every pixel the same and no undo step added.
        click(e, R.id.background_linbtn_back, FragmentName.Home)
        assertTrue(before.contentEquals(pixels(e.sourceBitmap!!)))
        assertEquals(steps, e.viewModel.undoHistory.size)
    }
}
