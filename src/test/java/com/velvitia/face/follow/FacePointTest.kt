/*
 * Exercises FacePointActivity, the landmark-placement screen, on synthetic photos: a skin oval
 * with dark eyes and a red mouth, or a plain ground. It follows the crop screen's intent through
 * detection and all three steps, dragging points with synthetic touches mapped from bitmap to view
 * coordinates. It then checks the result travels back through HGalleryActivity into
 * ProcessActivity. Other tests cover the touchpad, the default face with one-time help, re-editing
 * given points, a round trip from the editor, and an unreadable file. Lists from copy are 0-based,
 * and the test treats getLandmark(n) as list entry n-1.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.alrilin.FaceShape
import app.consent.PrefStore
import com.velvitia.face.follow.facepoint.FacePointImageView
import facedata.FaceDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FacePointTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * In the 480x640 photo's own pixels. Landmarks are divided by k before being compared with it,
     * because the activity's bitmap may be a different size.
     */
    private val oval = RectF(200f, 120f, 400f, 400f)

    /** A 480x640 photo on a plain ground, with a skin-coloured face oval (eyes, mouth) or none. */
    private fun photo(face: Boolean): String {
        // The face photo's eyes sit at y 220–240 and its mouth at y 320–345, all inside the oval.
        // Separate file names keep the face and plain photos from overwriting each other.
        val bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(Color.rgb(60, 90, 140)) }
        if (face) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(225, 180, 150) }
            c.drawOval(oval, p)
            p.color = Color.rgb(40, 30, 30)
            c.drawOval(RectF(240f, 220f, 280f, 240f), p); c.drawOval(RectF(320f, 220f, 360f, 240f), p)
            p.color = Color.rgb(170, 60, 70)
            c.drawOval(RectF(260f, 320f, 340f, 345f), p)
        }
        val file = File(app.cacheDir, if (face) "face.jpg" else "plain.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.path
    }

    /** The intent the crop screen (HGalleryActivity.onCropCompleted, PhotosActivity) sends. */
    private fun cropIntent(path: String) = Intent(app, FacePointActivity::class.java)
        .putExtra("path", path).putExtra("face_detect", false).putExtra("modify_mode", false)

    /**
     * Waits up to 10 s until loading is done and a bitmap exists, so detection and the step setup
     * have run before the test touches the view.
     */
    private fun open(intent: Intent): FacePointActivity {
        val fp = AppRunner.start(intent) as FacePointActivity
        AppRunner.idle(10000) { !fp.loading && fp.bitmap != null }
        assertNotNull(fp.bitmap)
        return fp
    }

    private fun FacePointActivity.iv() = imageView!!
    private fun FacePointActivity.click(id: Int) { findViewById<View>(id).performClick(); AppRunner.idle(50) }
    /**
     * Makes new PointF objects, so the snapshot keeps this moment's values whatever the view later
     * does to its own points.
     */
    private fun copy(iv: FacePointImageView) = iv.mFaceInfoMod.landmarks.map { PointF(it.x, it.y) }

    /** Where bitmap point [p] shows in the view (the view fits the bitmap, centred). */
    private fun toView(fp: FacePointActivity, p: PointF): PointF {
        // The fit scale is the smaller of the two axis ratios, and the spare space is split
        // evenly. For a 1000x800 view and a 480x640 bitmap, s = min(2.08, 1.25) = 1.25. The image
        // is then 600x800 at x offset 200, so bitmap point (100,100) shows at (325,125).
        val iv = fp.iv(); val b = fp.bitmap!!
        val s = minOf(iv.width / b.width.toFloat(), iv.height / b.height.toFloat())
        return PointF((iv.width - b.width * s) / 2 + p.x * s, (iv.height - b.height * s) / 2 + p.y * s)
    }

    private fun drag(v: View, from: PointF, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // DOWN at the start, MOVEs at half and full distance, and UP at the end, all with one
        // event time. Only positions matter to the view here.
        for ((a, f) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, from.x + dx * f, from.y + dy * f, 0))
    }

    /**
     * Each axis may differ by up to tol in bitmap pixels (0.5 by default), and the message shows
     * both points.
     */
    private fun near(a: PointF, b: PointF, tol: Float = 0.5f) =
        assertTrue("$a vs $b", Math.abs(a.x - b.x) <= tol && Math.abs(a.y - b.y) <= tol)

    @Test
    fun cropToFacePointsToEditor() {
        // Set before opening, as in most tests here. The no-face test leaves it unset and sees the
        // help activity start.
        PrefStore(app).putBoolean("help_eyemouth", true)
        val gallery = Robolectric.buildActivity(HGalleryActivity::class.java).create().start().resume().get()
        gallery.onCropCompleted(photo(true), null)
        val sent = shadowOf(gallery).nextStartedActivityForResult
        // Only the target component is compared; cropIntent("") is used just to name
        // FacePointActivity.
        assertEquals(cropIntent("").component, sent.intent.component)
        val fp = open(sent.intent)
        val iv = fp.iv()
        // k converts bitmap pixels back to the 480-wide photo. If the bitmap were 960 wide, k = 2
        // and a landmark at x 600 checks as 300, inside the oval's 200–400.
        val k = fp.bitmap!!.width / 480f
        // Detected: the fine-tune step with OK, the pupils in the upper face and the mouth below them.
        assertTrue(fp.faceDetect)
        assertEquals(3, iv.mCurrentStep)
        assertEquals(View.VISIBLE, fp.findViewById<View>(R.id.facepoint_linbtn_ok).visibility)
        val l = iv.mFaceInfoMod.getLandmark(39); val r = iv.mFaceInfoMod.getLandmark(40); val m = iv.mFaceInfoMod.getLandmark(60)
        for (p in listOf(l, r, m)) assertTrue("$p", p.x / k in oval.left..oval.right && p.y / k in oval.top..oval.bottom)
        AppRunner.screenshot(fp, "facepoint-3-finetune")
        // Left before right, the mouth point more than 40 photo pixels below the left one, and the
        // left one above the oval's centre at y 260.
        assertTrue(l.x < r.x && m.y > l.y + 40 * k && l.y / k < oval.centerY())

        // Step 3: a drag moves only the touched point.
        val before = copy(iv)
        // List entry 59 is getLandmark(60), the same point the touchpad test moves.
        drag(iv, toView(fp, before[59]), 24f, 12f)
        val moved = copy(iv)
        assertTrue(moved[59].x > before[59].x + 1 && moved[59].y > before[59].y)
        // Every other point is compared exactly, so the drag must not nudge any neighbour.
        assertEquals(before.indices.filter { it != 59 }.map { before[it] }, moved.indices.filter { it != 59 }.map { moved[it] })

        // Back to step 2: the mouth moves as one.
        fp.click(R.id.facepoint_iv_facepointset_object)
        assertEquals(2, iv.mCurrentStep)
        AppRunner.screenshot(fp, "facepoint-2-mouth")
        val s2 = copy(iv)
        drag(iv, toView(fp, s2[59]), 0f, 20f)
        // s2[55] and getLandmark(56) are the same point, so dy is how far the drag shifted it.
        val dy = iv.mFaceInfoMod.getLandmark(56).y - s2[55].y
        assertTrue(dy > 1)
        // Points 56 to 73 all shift by the same dy (within 0.01), so the whole group moved
        // together.
        for (i in 56..73) assertEquals(s2[i - 1].y + dy, iv.mFaceInfoMod.getLandmark(i).y, 0.01f)
        // A point outside the group keeps its place.
        near(s2[38], iv.mFaceInfoMod.getLandmark(39))

        // Back to step 1: dragging near the left eye moves it with its brow; Next refits the rest.
        fp.click(R.id.facepoint_iv_facepointset_finetune)
        assertEquals(1, iv.mCurrentStep)
        assertEquals(View.VISIBLE, fp.findViewById<View>(R.id.facepoint_linbtn_next).visibility)
        AppRunner.screenshot(fp, "facepoint-1-eyes")
        val s1 = copy(iv)
        drag(iv, toView(fp, s1[38]), -10f, 0f)
        // Dragging near point 39 moves it and point 19 left by more than one bitmap pixel.
        assertTrue(iv.mFaceInfoMod.getLandmark(39).x < s1[38].x - 1 && iv.mFaceInfoMod.getLandmark(19).x < s1[18].x - 1)
        near(s1[39], iv.mFaceInfoMod.getLandmark(40))
        // Points 40 and 51 stay put during the drag; the refit only comes with Next.
        near(s1[50], iv.mFaceInfoMod.getLandmark(51))
        fp.click(R.id.facepoint_linbtn_next)
        assertEquals(2, iv.mCurrentStep)
        // After Next, point 51 has shifted left too, following the moved eye.
        assertTrue(iv.mFaceInfoMod.getLandmark(51).x < s1[50].x - 0.1f)
        fp.click(R.id.facepoint_linbtn_next)
        assertEquals(3, iv.mCurrentStep)

        // OK returns the landmarks; the crop screen hands them to the editor, which accepts them.
        fp.click(R.id.facepoint_linbtn_ok)
        // OK finishes the activity with RESULT_OK and extras holding all 75 landmarks, the bitmap
        // width, the photo's file uri and a non-empty extra_array.
        assertTrue(fp.isFinishing)
        val result = shadowOf(fp).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(fp).resultCode)
        assertEquals(75, FaceShape(result.getStringExtra("data_array")).landmarks.size)
        assertEquals(fp.bitmap!!.width, result.getIntExtra("width", 0))
        assertEquals(Uri.fromFile(File(sent.intent.getStringExtra("path")!!)), result.getParcelableExtra<Uri>("uri"))
        assertFalse(result.getStringExtra("extra_array").isNullOrEmpty())
        // The result is fed back to the gallery, which starts ProcessActivity with the same
        // extra_array.
        shadowOf(gallery).receiveResult(sent.intent, Activity.RESULT_OK, result)
        val edit = shadowOf(gallery).nextStartedActivity
        assertEquals(ProcessActivity::class.java.name, edit.component!!.className)
        assertEquals(result.getStringExtra("extra_array"), edit.getStringExtra("extra_array"))
        // Only create() is run on the editor. No error dialog and a dataArray equal to the
        // returned landmarks mean it accepted them.
        val process = Robolectric.buildActivity(ProcessActivity::class.java, edit).create().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(result.getStringExtra("data_array"), process.viewModel.dataArray)
    }

    @Test
    fun touchpadMovesTheTappedPoint() {
        PrefStore(app).putBoolean("help_eyemouth", true)
        val fp = open(cropIntent(photo(true)))
        val iv = fp.iv()
        fp.findViewById<View>(R.id.facepoint_check_pad_mode).performClick()
        val before = copy(iv)
        // A zero-length drag on point 60 selects it, which brings up the touchpad.
        drag(iv, toView(fp, before[59]), 0f, 0f)
        val pad = fp.findViewById<View>(R.id.facepoint_touchpad)
        assertEquals(View.VISIBLE, pad.visibility)
        AppRunner.idle(100)
        AppRunner.screenshot(fp, "facepoint-touchpad")
        // A finger on the pad, as the window hands it on.
        val at = IntArray(2).also { pad.getLocationInWindow(it) }
        // The drag goes to the window's decor view at 40 px inside the pad's corner, 60 px to the
        // right.
        drag(fp.window.decorView, PointF(at[0] + 40f, at[1] + 40f), 60f, 0f)
        // s is view pixels per bitmap pixel, measured as the on-screen distance between bitmap x 0
        // and x 1.
        val s = toView(fp, PointF(1f, 0f)).x - toView(fp, PointF(0f, 0f)).x
        // The point moves a third of the finger's travel, converted to bitmap pixels. With s =
        // 1.25, 60 px on the pad moves it 60/1.25/3 = 16 pixels right, while y stays the same.
        assertEquals(before[59].x + 60f / s / 3f, iv.mFaceInfoMod.getLandmark(60).x, 0.01f)
        assertEquals(before[59].y, iv.mFaceInfoMod.getLandmark(60).y, 0.01f)
        // Unticking hides the pad again.
        fp.findViewById<View>(R.id.facepoint_check_pad_mode).performClick()
        assertEquals(View.GONE, pad.visibility)
        // Unticking also stores use_touchpad as false.
        assertFalse(PrefStore(app).getBoolean("use_touchpad"))
    }

    @Test
    fun noFaceStartsFromTheDefaultFaceWithHelpOnce() {
        val fp = open(cropIntent(photo(false)))
        // Nothing is found on the plain photo, so the screen starts at step 1 with exactly the
        // default 75-point face for its bitmap size.
        assertFalse(fp.faceDetect)
        assertEquals(1, fp.iv().mCurrentStep)
        val b = fp.bitmap!!
        assertEquals(FaceDefaults.getDefaultFace75(b.width, b.height).toLandmarkString(), fp.iv().mFaceInfoMod.toLandmarkString())
        val help = shadowOf(fp).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        // Help opens with helptype 0 the first time.
        assertEquals(0, help.getIntExtra("helptype", -1))
        AppRunner.screenshot(fp, "facepoint-noface")
        // A second open of the same kind starts no activity, so help is shown only once.
        assertNull(shadowOf(open(cropIntent(photo(false)))).nextStartedActivity)
    }

    @Test
    fun reEditOpensOnTheGivenLandmarks() {
        PrefStore(app).putBoolean("help_eyemouth", true)
        // The editor's points: a face on its 240x320 bitmap, shifted by its face rect's corner.
        val face = FaceDefaults.getDefaultFace75(240, 320).apply { offsetAllLandmarks(PointF(30f, 40f)) }
        // Re-edit mode passes points for a 240x320 bitmap, offset by startx/starty (30, 40),
        // together with that bitmap's size.
        val fp = open(cropIntent(photo(false)).putExtra("modify_mode", true).putExtra("face_detect", true)
            .putExtra("data_array", face.toLandmarkString()).putExtra("extra_array", face.radiiString)
            .putExtra("startx", 30).putExtra("starty", 40).putExtra("bmp_width", 240).putExtra("bmp_height", 320))
        val b = fp.bitmap!!
        val want = FaceDefaults.getDefaultFace75(b.width, b.height)
        // After the offset is removed and the points are rescaled to the opened bitmap, points 1
        // to 73 land within 2 px of the default face, and the screen opens at step 3.
        for (i in 1..73) near(want.getLandmark(i), fp.iv().mFaceInfoMod.getLandmark(i), 2f)
        assertEquals(3, fp.iv().mCurrentStep)
        AppRunner.screenshot(fp, "facepoint-reedit")
    }

    @Test
    fun setFaceFromTheEditorLeavesItUsableWithTheFaceTools() {
        PrefStore(app).putBoolean("help_eyemouth", true)
        // The grey fill covers the whole sample, so the editor starts with the template tool
        // hidden, as the next assert requires.
        val editor = EditorRunner.openEditor { it.drawColor(Color.GRAY) }
        val template = editor.findViewById<View>(R.id.home_btn_warp_template)
        assertEquals(View.GONE, template.visibility)
        EditorRunner.click(editor, R.id.home_btn_face_detect_manually)
        val sent = shadowOf(editor).nextStartedActivityForResult.intent
        val fp = open(sent)
        // Next, Next and OK accept the starting points unchanged, and the result goes back to the
        // editor as a normal activity result.
        fp.click(R.id.facepoint_linbtn_next)
        fp.click(R.id.facepoint_linbtn_next)
        fp.click(R.id.facepoint_linbtn_ok)
        shadowOf(editor).receiveResult(sent, shadowOf(fp).resultCode, shadowOf(fp).resultIntent)
        EditorRunner.waitFor(editor, ProcessActivity.FragmentName.Home)
        // With landmarks set by hand the template tool appears and opens.
        assertEquals(View.VISIBLE, template.visibility)
        EditorRunner.click(editor, R.id.home_btn_warp_template, ProcessActivity.FragmentName.WarpTemplate)
    }

    @Test
    fun unreadablePhotoCancels() {
        // none.jpg is never written, so the screen has no photo to load and must finish with
        // RESULT_CANCELED within 3 s.
        val fp = AppRunner.start(cropIntent(File(app.cacheDir, "none.jpg").path)) as FacePointActivity
        AppRunner.idle(3000) { fp.isFinishing }
        assertTrue(fp.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fp).resultCode)
    }
}
