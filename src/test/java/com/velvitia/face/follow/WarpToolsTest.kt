/*
 * Robolectric tests of the face-reshaping tools: free warp, templates, partial and fine tuning,
 * plus direct calls into NativeProcessor's skin-tune and sketch routines. tool runs the round that
 * several tools share: open and close, act and cancel, then act and OK. After that round it checks
 * the previewBitmap and the newest undo title. onScreen maps a landmark from face-rect to photo to
 * screen coordinates, so drags land on the face. changed counts sampled pixels that differ
 * noticeably, and both the kept and the changed checks use it.
 */
package com.velvitia.face.follow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.EditorRunner.tapItem
import com.velvitia.face.follow.ui.freewarp.SurfaceViewFreeWarp
import com.velvitia.face.follow.ui.warptemplate.WarpTemplateFragment
import com.velvitia.face.follow.util.NativeProcessor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class WarpToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The first point is DOWN, the last is UP and any between are MOVE, 20 ms apart with one down
     * time. A 50 ms idle follows each event, and 300 ms more follow the stroke. Repeating the
     * final point, as callers do, makes the finger reach it in a MOVE before lifting there.
     */
    private fun drag(v: View, vararg p: PointF) {
        val t = SystemClock.uptimeMillis()
        p.forEachIndexed { i, q -> val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == p.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, a, q.x, q.y, 0)); AppRunner.idle(50) }
        AppRunner.idle(300)
    }
    /** Photo point (x, y) of the face's landmark i, on the screen. */
    private fun onScreen(editor: ProcessActivity, i: Int): PointF {
        // Landmarks are stored relative to faceRect, so its left and top are added to get photo
        // coordinates before the display matrix maps them to the screen.
        val f = editor.viewModel.faceResult!!; val p = f.faceData!!.second!!.getLandmark(i)
        val a = floatArrayOf(p.x + f.faceRect.left, p.y + f.faceRect.top); editor.viewModel.matrix.mapPoints(a)
        return PointF(a[0], a[1])
    }
    /**
     * Samples every second pixel in each direction and counts those where red, green or blue
     * differs by more than 24. A 100 by 100 pair has at most 2500 samples.
     */
    private fun changed(a: Bitmap, b: Bitmap) = (0 until a.height step 2).sumOf { y -> (0 until a.width step 2).count { x ->
        val p = a.getPixel(x, y); val q = b.getPixel(x, y); listOf(16, 8, 0).any { abs((p shr it and 255) - (q shr it and 255)) > 24 } } }

    /** The shown photo (previewBitmap: the source with the face data applied). Opened and closed as is, then opened, acted on and cancelled, the photo is kept; opens again, acts, OK: the photo changed and the step is on the undo list. */
    private fun tool(btn: Int, name: FragmentName, cancel: Int, ok: Int, title: Int, act: (ProcessActivity) -> Unit) {
        val editor = openEditor()
        click(editor, btn, name); click(editor, cancel, FragmentName.Home)
        // before is taken after the untouched round, so the cancel and OK checks compare against
        // the photo as that round left it.
        val before = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        click(editor, btn, name); act(editor); click(editor, cancel, FragmentName.Home)
        // A cancel may leave at most 5 sampled pixels different, while OK must change more than
        // 20.
        assertTrue(changed(before, editor.previewBitmap!!) <= 5)
        click(editor, btn, name); AppRunner.screenshot(editor, "$name-before"); act(editor); AppRunner.screenshot(editor, "$name-edited")
        click(editor, ok, FragmentName.Home); AppRunner.screenshot(editor, "$name-ok")
        changed(before, editor.previewBitmap!!).let { assertTrue("$name changed $it", it > 20) }
        assertEquals(app.getString(title), editor.viewModel.undoHistory[0].titleName)
    }

    @Test
    fun freeWarpPushesThePhoto() = tool(R.id.home_btn_freewarp, FragmentName.FreeWarp, R.id.freewarp_linbtn_back, R.id.freewarp_linbtn_ok, R.string.tb_touchwarp) {
        // Starts at landmark 7 and drags upward by 20 and then 60 pixels on the free-warp surface.
        val c = onScreen(it, 7); drag(it.findViewById(R.id.surface_freewarp)!!, c, PointF(c.x, c.y - 20), PointF(c.x, c.y - 60), PointF(c.x, c.y - 60))
    }

    @Test
    fun freeWarpUndoRestoresTheMesh() {
        val editor = openEditor()
        click(editor, R.id.home_btn_freewarp, FragmentName.FreeWarp)
        val v = editor.findViewById<SurfaceViewFreeWarp>(R.id.surface_freewarp)!!
        // A copy of the vertices before any stroke. Undo must bring them back within 0.01.
        val mesh = v.mVerticesApply!!.copyOf(); val c = onScreen(editor, 7)
        drag(v, c, PointF(c.x + 30, c.y), PointF(c.x + 60, c.y), PointF(c.x + 60, c.y))
        assertTrue(!mesh.contentEquals(v.mVerticesApply!!))
        click(editor, R.id.freewarp_linbtn_undo)
        assertArrayEquals(mesh, v.mVerticesApply!!, 0.01f)
        // A tap after a stroke only moves the guide; Undo still takes the stroke back.
        drag(v, c, PointF(c.x + 30, c.y), PointF(c.x + 60, c.y), PointF(c.x + 60, c.y))
        // A zero-length drag 80 pixels above the stroke counts as the tap.
        drag(v, PointF(c.x, c.y - 80), PointF(c.x, c.y - 80))
        click(editor, R.id.freewarp_linbtn_undo)
        assertArrayEquals(mesh, v.mVerticesApply!!, 0.01f)
    }

    @Test
    fun zoomBrushesMoveTheMeshAlongRaysFromTheTouch() {
        val editor = openEditor()
        click(editor, R.id.home_btn_freewarp, FragmentName.FreeWarp)
        val v = editor.findViewById<SurfaceViewFreeWarp>(R.id.surface_freewarp)!!
        val s = onScreen(editor, 7); val c = floatArrayOf(s.x, s.y)
        // Inverting the display matrix takes the touch back into the space the test measures
        // vertex distances in.
        android.graphics.Matrix().also { editor.viewModel.matrix.invert(it) }.mapPoints(c)
        // Shrink moves the whole disk toward the touch as the finger goes down; enlarge keeps its inner half and moves only the ring.
        for ((btn, innerMoves) in listOf(R.id.freewarp_linbtn_zoom_circle to true, R.id.freewarp_linbtn_zoom_circle_fix to false)) {
            click(editor, btn)
            val mesh = v.mVerticesApply!!.copyOf()
            drag(v, s, PointF(s.x, s.y + 30), PointF(s.x, s.y + 60), PointF(s.x, s.y + 60))
            val after = v.mVerticesApply!!; var moved = 0
            // Vertices are stored as x, y pairs. Within half the radius, skipping vertices within
            // 1 of the touch, shrink must pull each vertex closer and the fix variant must leave
            // it. Any vertex that moves must move inward and must have started inside the radius.
            for (i in 0 until mesh.size / 2) {
                val d0 = hypot(mesh[2 * i] - c[0], mesh[2 * i + 1] - c[1]); val d1 = hypot(after[2 * i] - c[0], after[2 * i + 1] - c[1])
                if (d0 > 1 && d0 < v.radius / 2) assertEquals(innerMoves, d1 < d0 - 0.01f)
                if (abs(d1 - d0) > 0.01f) { moved++; assertTrue(d1 < d0 && d0 < v.radius) }
            }
            assertTrue(moved > 0)
            // Undo after each brush, so the second brush starts from the same mesh.
            click(editor, R.id.freewarp_linbtn_undo)
        }
    }

    @Test
    fun warpTemplateReshapesTheFace() = tool(R.id.home_btn_warp_template, FragmentName.WarpTemplate, R.id.warptemplate_linbtn_cancel, R.id.warptemplate_linbtn_ok, R.string.tb_template) {
        // Taps template item 19, then idles 800 ms.
        tapItem(it, R.id.process_recyc_template, 19); AppRunner.idle(800)
    }

    @Test
    fun templateAfterAFlipWorksOnTheFlippedPhoto() {
        val editor = openEditor()
        // The Skin tab's first filter, used once before the flip and once after it.
        EditorRunner.templateSkin(editor); click(editor, R.id.warptemplate_linbtn_cancel, FragmentName.Home)
        // Flip and OK mirror the photo, so the second Skin run works on the mirrored image.
        click(editor, R.id.home_btn_flip, FragmentName.Flip); click(editor, R.id.flip_linbtn_flip); click(editor, R.id.flip_linbtn_ok, FragmentName.Home)
        EditorRunner.templateSkin(editor)
        AppRunner.screenshot(editor, "template-after-flip")
        click(editor, R.id.warptemplate_linbtn_ok, FragmentName.Home)
        // The sample's blue mark, flipped to the right edge, shows there only.
        val b = editor.previewBitmap!!
        // For a column x, counts every fourth row where blue exceeds red by more than 100. The
        // mark must appear 6 pixels in from the right edge and nowhere at x 5.
        val marks = { x: Int -> (0 until b.height step 4).count { Color.blue(b.getPixel(x, it)) - Color.red(b.getPixel(x, it)) > 100 } }
        assertTrue(marks(b.width - 6) > 0)
        assertEquals(0, marks(5))
    }

    /** Template's Skin item reuses the tune cached when it last ran; each OK that changes pixels drops that cache, so the item then shows the photo as the OK left it. */
    @Test
    fun templateAfterAnOkShowsThePhotoAsItIs() {
        var spot = PointF()
        val editor = openEditor { c -> spot = PointF(c.width / 2f, c.height * 0.45f); c.drawCircle(spot.x, spot.y, 7f, Paint().apply { color = Color.rgb(90, 40, 30) }) }
        val dist = { a: Int, b: Int -> listOf(16, 8, 0).sumOf { abs((a shr it and 255) - (b shr it and 255)) } }
        // Three different OKs that change pixels: a skin sketch from item 12, a return to the
        // Original undo entry, and a blemish tap on the drawn spot.
        val oks = listOf<Pair<String, () -> Unit>>(
            "sketch" to { click(editor, R.id.home_btn_warp_template, FragmentName.WarpTemplate); click(editor, R.id.warptemplate_linbtn_skinsketch); tapItem(editor, R.id.process_recyc_template, 12); AppRunner.idle(3000); click(editor, R.id.warptemplate_linbtn_ok, FragmentName.Home) },
            "history" to { click(editor, R.id.home_iv_undoset, FragmentName.Undo)
                tapItem(editor, R.id.undo_recycler, editor.viewModel.undoHistory.indexOfFirst { it.titleName == app.getString(R.string.original) }); click(editor, R.id.undo_linbtn_ok, FragmentName.Home) },
            "blemish" to { click(editor, R.id.home_btn_blemish, FragmentName.Blemish)
                val p = floatArrayOf(spot.x, spot.y).also { editor.viewModel.matrix.mapPoints(it) }; drag(editor.findViewById(R.id.surface_blemish)!!, PointF(p[0], p[1]), PointF(p[0], p[1]))
                click(editor, R.id.blemish_linbtn_ok, FragmentName.Home) })
        // Runs the Skin item once before any OK, so its tune is cached before the first change.
        EditorRunner.templateSkin(editor); click(editor, R.id.warptemplate_linbtn_cancel, FragmentName.Home)
        for ((name, ok) in oks) {
            val before = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false); ok(); val after = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
            val shown = EditorRunner.templateSkin(editor)
            // The face mesh spans the whole photo; its edge columns are resampled, so they are left out.
            val moved = (0 until after.height step 2).flatMap { y -> (2 until after.width - 2 step 2).map { x -> Point(x, y) } }.filter { dist(before.getPixel(it.x, it.y), after.getPixel(it.x, it.y)) > 60 }
            val nearer = moved.count { dist(shown.getPixel(it.x, it.y), after.getPixel(it.x, it.y)) < dist(shown.getPixel(it.x, it.y), before.getPixel(it.x, it.y)) }
            // A moved pixel counts as nearer when the shown image is closer to after than to
            // before in summed channel distance. More than nine tenths must be nearer: 91 of 100
            // passes, 90 does not.
            assertTrue("$name: $nearer of ${moved.size}", moved.isNotEmpty() && nearer > moved.size * 9 / 10)
            click(editor, R.id.warptemplate_linbtn_cancel, FragmentName.Home)
        }
    }

    /** Cancel after a sketch keeps the photo; the sketch again and OK greys it. */
    @Test
    fun sketchTabGreysThePhotoAndCancelKeepsIt() {
        val editor = openEditor()
        // Red minus blue at the centre serves as a colour measure. A greyed photo has it near
        // zero, so after OK it must be under half its starting value.
        val sat = { b: Bitmap -> b.getPixel(b.width / 2, b.height / 2).let { Color.red(it) - Color.blue(it) } }
        val photo = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false); val before = sat(photo)
        // With no patterns folder to copy into, no sketch is made and the tool is not left busy.
        val patterns = app.getDir("patterns", 0).apply { deleteRecursively(); writeText("") }
        click(editor, R.id.home_btn_warp_template, FragmentName.WarpTemplate)
        click(editor, R.id.warptemplate_linbtn_skinsketch); tapItem(editor, R.id.process_recyc_template, 12); AppRunner.idle(3000)
        assertTrue(!editor.viewModel.isBusy && patterns.delete())
        click(editor, R.id.warptemplate_linbtn_cancel, FragmentName.Home)
        // The first pass cancels and the second presses OK. The cancel must change fewer sampled
        // pixels than width*height/400, for example under 2500 on a 1000 by 1000 photo.
        for (ok in listOf(false, true)) {
            click(editor, R.id.home_btn_warp_template, FragmentName.WarpTemplate)
            click(editor, R.id.warptemplate_linbtn_skinsketch); tapItem(editor, R.id.process_recyc_template, 12); AppRunner.idle(3000)
            AppRunner.screenshot(editor, "sketch-edited")
            click(editor, if (ok) R.id.warptemplate_linbtn_ok else R.id.warptemplate_linbtn_cancel, FragmentName.Home)
            // The face mesh spans the whole photo here; its edge column is resampled, the rest is kept.
            if (!ok) changed(photo, editor.previewBitmap!!).let { assertTrue("cancel changed $it", it < photo.width * photo.height / 400) }
        }
        sat(editor.previewBitmap!!).let { assertTrue("$before -> $it", it < before / 2) }
    }

    /** Save keeps the face as a saved template; on a new photo its tab lists it, a tap reshapes the face, a long press deletes it.
     *  A device draws every frame; here each screenshot draws once, and the second ends the template's animation. */
    @Test
    fun savedTemplateReshapesAndLongPressDeletesIt() {
        // Registers TestMediaStore before Save is pressed.
        TestMediaStore.install()
        val first = openEditor()
        click(first, R.id.home_btn_warp_template, FragmentName.WarpTemplate); tapItem(first, R.id.process_recyc_template, 19); AppRunner.idle(800); repeat(2) { AppRunner.screenshot(first, "template-19") }
        click(first, R.id.warptemplate_linbtn_ok, FragmentName.Home)
        // The face string after OK is the reshaped face that the later editor should find as a
        // saved template.
        val shaped = first.viewModel.faceResult!!.secondaryFaceString
        click(first, R.id.home_btn_save_share, FragmentName.Save); click(first, R.id.save_linbtn_save)
        val editor = openEditor()
        val face = { editor.viewModel.faceResult!!.secondaryFaceString }
        // The new editor's face must differ from the saved one, so a later change comes from
        // tapping the template.
        val orig = face(); assertTrue(orig != shaped)
        click(editor, R.id.home_btn_warp_template, FragmentName.WarpTemplate); click(editor, R.id.warptemplate_linbtn_tem_user)
        val rv = editor.findViewById<RecyclerView>(R.id.process_recyc_template)!!
        assertEquals(1, rv.adapter!!.itemCount)
        tapItem(editor, R.id.process_recyc_template, 0); AppRunner.idle(800); repeat(2) { AppRunner.screenshot(editor, "saved-template") }
        assertTrue(face() != orig)
        // A long press: DOWN 10 pixels into the first row, 1500 ms of looper time, then UP. The
        // first item of the resulting list dialog is clicked, and the list must end up empty.
        val row = rv.layoutManager!!.findViewByPosition(0)!!; val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.left + 10f, row.top + 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, row.left + 10f, row.top + 10f, 0)); AppRunner.screenshot(editor, "saved-template-delete")
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.listView.performItemClick(null, 0, 0); AppRunner.idle(300)
        assertEquals(0, rv.adapter!!.itemCount)
        // Reopening the user tab reloads the list, and it must still be empty.
        click(editor, R.id.warptemplate_linbtn_tem_user); assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun partialWidensTheFace() = tool(R.id.home_btn_partial, FragmentName.Partial, R.id.partial_linbtn_partial_cancel, R.id.partial_linbtn_partial_ok, R.string.tb_partialtuning) {
        // Picks partial item 6, then presses the increase-column button four times.
        tapItem(it, R.id.partial_recyc_partial, 6); repeat(4) { _ -> click(it, R.id.partial_linbtn_inc_col) }
    }

    @Test
    fun fineTuneDragsTheChin() = tool(R.id.home_btn_finetune, FragmentName.Finetune, R.id.finetune_linbtn_cancel, R.id.finetune_linbtn_ok, R.string.tb_finetuning) {
        val c = onScreen(it, 7); drag(it.findViewById(R.id.surface_finetune)!!, c, PointF(c.x, c.y + 20), PointF(c.x, c.y + 60), PointF(c.x, c.y + 60))
    }

    /** With "Touchpad" ticked a tap picks the chin point; a finger on the pad, as the window hands it on, moves it. */
    @Test
    fun fineTuneTouchpadMovesThePoint() {
        val editor = openEditor()
        // The pad-mode box is ticked before the zero-length drag on landmark 7 that picks the
        // point.
        click(editor, R.id.home_btn_finetune, FragmentName.Finetune); click(editor, R.id.finetune_check_pad_mode)
        val c = onScreen(editor, 7); drag(editor.findViewById(R.id.surface_finetune)!!, c, c)
        val pad = editor.findViewById<View>(R.id.finetune_touchpad)!!
        assertEquals(View.VISIBLE, pad.visibility)
        val chin = { editor.viewModel.faceResult!!.faceData!!.second!!.getLandmark(7).let { PointF(it.x, it.y) } }; val before = chin()
        val at = IntArray(2).also { pad.getLocationInWindow(it) }
        // The drag goes to the window's decor view at the pad's window position, moving 30 pixels
        // right per step. The chin must move right by more than 10 with y within 1.
        drag(editor.window.decorView, PointF(at[0] + 40f, at[1] + 40f), PointF(at[0] + 70f, at[1] + 40f), PointF(at[0] + 100f, at[1] + 40f))
        AppRunner.screenshot(editor, "finetune-touchpad")
        val moved = chin()
        assertTrue("$before -> $moved", moved.x > before.x + 10 && abs(moved.y - before.y) < 1)
    }

    @Test
    fun templateStrengthFollowsTheSwipeWithinZeroToOne() {
        val editor = openEditor()
        click(editor, R.id.home_btn_warp_template, FragmentName.WarpTemplate)
        val face = { editor.viewModel.faceResult!!.faceData!!.second!!.landmarks.flatMap { listOf(it.x, it.y) } }
        // Sums the absolute x and y differences between the current landmarks and a saved list.
        val off = { a: List<Float> -> face().zip(a).sumOf { (p, q) -> abs(p - q).toDouble() } }
        val orig = face()
        tapItem(editor, R.id.process_recyc_template, 19); AppRunner.idle(800)
        val f = editor.getEditorFragment() as WarpTemplateFragment
        val v = editor.findViewById<View>(R.id.surface_warptemplate)!!; val w = v.width.toFloat(); val y = v.height / 2f
        // From the middle, a rightward swipe past the width clamps the strength at 1. A leftward
        // swipe of w/4+10 must leave 0.5625 within 0.01, with the landmark offset at 40 to 70% of
        // the full one. A swipe to -w clamps the strength at 0, with the offset under 1.
        drag(v, PointF(w / 2, y), PointF(w / 2 + 10, y), PointF(2 * w, y), PointF(2 * w, y))
        assertEquals(1f, f.templateStrength, 0f)
        val full = off(orig)
        drag(v, PointF(w / 2, y), PointF(w / 2 - 10, y), PointF(w / 2 - 10 - w / 4, y), PointF(w / 2 - 10 - w / 4, y))
        assertEquals(1f - 0.4375f, f.templateStrength, 0.01f)
        off(orig).let { assertTrue("$it of $full", it in full * 0.4..full * 0.7) }
        drag(v, PointF(w / 2, y), PointF(w / 2 - 10, y), PointF(-w, y), PointF(-w, y))
        assertEquals(0f, f.templateStrength, 0f)
        assertEquals(0.0, off(orig), 1.0)
    }

    @Test
    fun skinTuneSmoothsOnlySkinAndSavesTheResult() {
        val dir = app.cacheDir.path
        val b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // The left half is a skin tone whose red alternates 230 and 170 in a checkerboard. The
        // right half is blue that alternates 250 and 150 by column.
        for (x in 0 until 40) for (y in 0 until 20) b.setPixel(x, y, if (x < 20) Color.rgb(if ((x + y) % 2 == 0) 230 else 170, 140, 110) else Color.rgb(0, 0, if (x % 2 == 0) 250 else 150))
        val src = b.copy(Bitmap.Config.ARGB_8888, true)
        NativeProcessor.getInstance().startSkinTune("$dir/t.ppm", "$dir/o.jpg", "$dir/s.jpg", b, 9)
        // Neighbouring reds on the left must end within 20 of each other, and every right-half
        // pixel in row 10 must be unchanged.
        assertTrue(abs(Color.red(b.getPixel(10, 10)) - Color.red(b.getPixel(11, 10))) < 20)
        for (x in 20 until 40) assertEquals(src.getPixel(x, 10), b.getPixel(x, 10))
        val back = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        NativeProcessor.getInstance().loadBitmapFromFile("$dir/o.jpg", back)
        // o.jpg decoded back must match the tuned red within 24, which allows for JPEG loss. t.ppm
        // must hold the untouched input pixel exactly.
        assertTrue(abs(Color.red(back.getPixel(10, 10)) - Color.red(b.getPixel(10, 10))) < 24)
        NativeProcessor.getInstance().loadImagePPM(back, "$dir/t.ppm")
        assertEquals(src.getPixel(10, 10), back.getPixel(10, 10))
    }

    @Test
    fun sketchDrawsTheEdgesOfTheInputDarkAndFlatAreasLight() {
        val dir = app.cacheDir.path
        // A light grey 200 square with a black 40-pixel square in the middle.
        val img = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 200, 200)) }
        Canvas(img).drawRect(80f, 80f, 120f, 120f, Paint().apply { color = Color.BLACK })
        File("$dir/in.png").outputStream().use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val out = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        NativeProcessor.getInstance().startSketchMultiPattern("$dir/in.png", out, "$dir/none1.jpg", 0, 0, "$dir/sk.ppm")
        // A flat corner must come out with red above 240, and the square's left edge at (80, 100)
        // below 60. sk.ppm must hold the same pixel as out.
        assertTrue(Color.red(out.getPixel(20, 20)) > 240)
        assertTrue(Color.red(out.getPixel(80, 100)) < 60)
        val back = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        NativeProcessor.getInstance().loadImagePPM(back, "$dir/sk.ppm")
        assertEquals(out.getPixel(80, 100), back.getPixel(80, 100))
    }
}
