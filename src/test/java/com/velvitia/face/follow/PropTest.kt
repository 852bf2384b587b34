/*
 * Drives the Prop editor opened from the editor's home fragment: the ObdaZa custom sliders, the
 * template list, sharing and the no-face case. Each resizing test snapshots the source bitmap and
 * the mask tool's band rects before applying. It then compares sizes and pixel rows after OK,
 * using the rects as the band boundaries. The custom test also checks the undo history, the
 * cleared mask tool and the preset that a freshly opened editor lists among its templates.
 */
package com.velvitia.face.follow

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import app.face.EditSession
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.proptemplate.FragmentPropTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PropTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Compares the red, green and blue bytes (shifts 16, 8 and 0) and ignores alpha; each may
     * differ by at most 23, so 0x102030 and 0x1F2030 match (red differs by 15) but 0x102030 and
     * 0x302030 do not (32).
     */
    private fun same(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 24 }
    /**
     * Passes when |want - got| <= tol, and the message shows both values when it fails.
     */
    private fun near(want: Int, got: Int, tol: Int = 3) = assertTrue("want $want got $got", abs(want - got) <= tol)

    private fun openProp(): ProcessActivity {
        val editor = openEditor()
        click(editor, R.id.home_btn_prop, FragmentName.Prop)
        return editor
    }

    /** Chin slider to the end (×1.5): OK stretches the chin band by half its height, rows above stay, rows below move down. */
    @Test
    fun customSliderStretchesItsBandAndIsSavedAsPreset() {
        val editor = openProp()
        AppRunner.screenshot(editor, "prop-hub")
        // A separate immutable ARGB_8888 copy, so the later comparisons read the photo as it was
        // before OK.
        val before = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        val chin = editor.viewModel.maskTool!!.rects[EditSession.RECT_CHIN].rect
        click(editor, R.id.prop_btn_custom, FragmentName.ObdaZa)
        click(editor, R.id.obdaza_btn_chin)
        editor.findViewById<SeekBar>(R.id.obdaza_seek)!!.progress = 100
        AppRunner.idle(300)
        AppRunner.screenshot(editor, "prop-obdaza-chin")
        click(editor, R.id.obdaza_btn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "prop-obdaza-applied")
        val after = editor.sourceBitmap!!
        // Mirrors the ×1.5 stretch with truncation: a chin height of 41 gives (61.5).toInt() - 41
        // = 20 rows of growth.
        val grow = (chin.height() * 1.5f).toInt() - chin.height()
        assertTrue(grow > 10)
        assertEquals(before.width, after.width)
        near(before.height + grow, after.height)
        val x = before.width / 2
        // Rows above the chin (halfway to its top and 3 rows above it) must be unchanged at the
        // same y.
        for (y in intArrayOf(chin.top / 2, chin.top - 3)) assertTrue(same(before.getPixel(x, y), after.getPixel(x, y)))
        // Rows below the chin must reappear exactly grow rows lower in the new bitmap.
        for (y in intArrayOf(chin.bottom + 3, (chin.bottom + before.height) / 2)) assertTrue(same(before.getPixel(x, y), after.getPixel(x, y + grow)))
        // The same y just below the old chin must now differ, which shows the content actually
        // shifted and was not left in place.
        assertTrue(!same(before.getPixel(x, chin.bottom + 3), after.getPixel(x, chin.bottom + 3)))
        // The applied stretch is recorded as the first undo entry, titled with the tb_touchwarp
        // string.
        assertEquals(app.getString(R.string.tb_touchwarp), editor.viewModel.undoHistory[0].titleName)
        assertEquals(null, editor.viewModel.maskTool) // the next Prop finds the face on the new photo
        // A new editor (as after a restart) lists the stored preset first among the templates.
        editor.finish()
        // A second openProp gives a fresh editor whose template list must include the preset saved
        // by OK.
        val again = openProp()
        click(again, R.id.prop_btn_template, FragmentName.PropTemplate)
        val saved = (again.getEditorFragment() as FragmentPropTemplate).templates
        // The first template must have kind -2, and index 1 must carry the saved values: chin at
        // 1.5 and nose untouched at 1.
        assertEquals(-2, saved[0].kind)
        assertEquals(1.5f, saved[1].points[EditSession.RECT_CHIN], 0.001f)
        assertEquals(1f, saved[1].points[EditSession.RECT_NOSE], 0.001f)
    }

    @Test
    fun cancelLeavesThePhoto() {
        val editor = openProp()
        val before = editor.sourceBitmap!!
        click(editor, R.id.prop_btn_custom, FragmentName.ObdaZa)
        click(editor, R.id.obdaza_btn_nose)
        // The nose slider is moved to 0 so that cancel is tested with a pending change.
        editor.findViewById<SeekBar>(R.id.obdaza_seek)!!.progress = 0
        click(editor, R.id.obdaza_btn_cancel, FragmentName.Prop)
        click(editor, R.id.prop_btn_cancel, FragmentName.Home)
        // Cancel must keep the very same bitmap object, not recycled, with one undo entry and no
        // saved custom preset. The default "" also passes when the "prop_custom" key is absent.
        assertTrue(before === editor.sourceBitmap && !before.isRecycled)
        assertEquals(1, editor.viewModel.undoHistory.size)
        assertEquals("", app.getSharedPreferences(app.packageName + "_preferences", 0).getString("prop_custom", ""))
    }

    /** A tapped template scales each band by its value: the height grows by the vertical bands' changes, the width by the horizontal ones'. */
    @Test
    fun templateAppliesItsScales() {
        val editor = openProp()
        val before = editor.sourceBitmap!!
        val w = before.width; val h = before.height
        // Copies each Rect so the band sizes stay as they were before the template is applied.
        val rects = editor.viewModel.maskTool!!.rects.map { android.graphics.Rect(it.rect) }
        click(editor, R.id.prop_btn_template, FragmentName.PropTemplate)
        val list = editor.findViewById<RecyclerView>(R.id.proptem_recycler)!!
        // Taps the middle visible row with a DOWN and an UP at its centre, both timed 50 ms after
        // the down time.
        val row = list.getChildAt(list.childCount / 2)
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        AppRunner.idle(500)
        AppRunner.screenshot(editor, "prop-template")
        // Reads the scales of the template at the tapped row's adapter position. At least one must
        // differ from 1, or the size checks below would prove nothing.
        val scales = (editor.getEditorFragment() as FragmentPropTemplate).templates[list.getChildAdapterPosition(row)].points
        assertTrue(scales.any { it != 1f })
        click(editor, R.id.proptem_btn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "prop-template-applied")
        val after = editor.sourceBitmap!!
        var dh = 0f; var dw = 0f
        // Bands 0 to 7 add to the height and bands 8 to 12 add to the width. For example, a band
        // 100 px high with scale 1.2 adds 20 to dh. The looser tolerances of 8 and 6 allow for
        // rounding across several bands.
        for (i in 0 until 13) if (i < 8) dh += rects[i].height() * (scales[i] - 1) else dw += rects[i].width() * (scales[i] - 1)
        near(h + dh.toInt(), after.height, 8)
        near(w + dw.toInt(), after.width, 6)
    }

    @Test
    fun shareWritesTheOverlayJpegItShares() {
        val editor = openProp()
        val face = editor.viewModel.maskTool!!.faceRect
        // Drains the queue so the next entry is the share intent started by the click.
        shadowOf(editor).nextStartedActivity
        click(editor, R.id.prop_btn_share)
        // The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, and the JPEG is read
        // back through its EXTRA_STREAM Uri.
        val share = shadowOf(editor).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val jpeg = BitmapFactory.decodeStream(app.contentResolver.openInputStream(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!))
        // The shared image is the face rect's crop, so its size must equal the face rect's size.
        assertEquals(face.width(), jpeg.width)
        assertEquals(face.height(), jpeg.height)
        // The photo's crop lies at the origin: the blue mark at (30, 400) of the photo shows there.
        val p = jpeg.getPixel(30 - face.left, 400 - face.top)
        assertTrue(Color.blue(p) > Color.red(p) + 80)
    }

    @Test
    fun noFaceShowsTheDialogAndReturnsHome() {
        val editor = openEditor()
        // Painting the photo plain gray leaves no face to find, so Prop must show a dialog, return
        // to Home and leave maskTool null.
        Canvas(editor.sourceBitmap!!).drawColor(Color.GRAY)
        click(editor, R.id.home_btn_prop)
        EditorRunner.waitFor(editor, FragmentName.Home)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, editor.viewModel.maskTool)
    }
}
