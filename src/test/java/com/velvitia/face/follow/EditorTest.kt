/*
 * Runs ProcessActivity end to end under Robolectric through EditorRunner: flip with cancel and OK,
 * save and share, undo, the undo-history cap, leaving with Back, and the two error paths. Pixel
 * checks go through same, which tolerates JPEG noise, and comparing a pixel with its mirrored
 * column shows a flip happened. The save test turns the editor banner on through
 * AppSettings.adPage3, and noBanner resets it after every test.
 */
package com.velvitia.face.follow

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.consent.FaceDatabase
import app.consent.FirstInit
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.save.SurfaceViewSave
import com.velvitia.face.follow.EditorRunner.click
import com.velvitia.face.follow.EditorRunner.openEditor
import com.velvitia.face.follow.EditorRunner.waitFor
import com.velvitia.face.follow.util.AppSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Compares red, green and blue (shifts 16, 8, 0) and ignores alpha, allowing each channel to
     * differ by up to 23. For example, 0xFFDC0000 against 0xFFC80A00 gives differences of 20, 10
     * and 0, which pass.
     */
    private fun same(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 24 }

    /**
     * A complete flip that ends on Home through OK, the path that records one "tb_flip" undo step.
     */
    private fun flip(editor: ProcessActivity) {
        click(editor, R.id.home_btn_flip, FragmentName.Flip)
        click(editor, R.id.flip_linbtn_flip)
        click(editor, R.id.flip_linbtn_ok, FragmentName.Home)
    }

    @Test
    fun flipOkReturnsHomeWithAnUndoStep() {
        val editor = openEditor()
        AppRunner.screenshot(editor, "editor-home")
        val src = editor.sourceBitmap!!
        val before = src.copy(Bitmap.Config.ARGB_8888, false)
        // This first round flips and then goes Back instead of OK. The assertions below show Back
        // leaves the source bitmap untouched and adds no step beyond the original.
        click(editor, R.id.home_btn_flip, FragmentName.Flip); click(editor, R.id.flip_linbtn_flip)
        click(editor, R.id.flip_linbtn_back, FragmentName.Home)
        assertTrue("src", src.sameAs(before)); assertEquals(app.getString(R.string.original), editor.viewModel.undoHistory.single().titleName)
        // A lambda, so each call reads the landmark from whatever faceResult holds at that moment,
        // after the flip as well as before it.
        val eyes = { editor.viewModel.faceResult!!.faceData.first!!.getLandmark(74) }; val eyesY = eyes().y
        flip(editor)
        // The eye centre stays the eye centre: mirrored, at its own height, not the mouth centre's.
        assertEquals(eyesY, eyes().y, 0.5f)
        AppRunner.screenshot(editor, "editor-flipped")
        assertEquals(app.getString(R.string.tb_flip), editor.viewModel.undoHistory[0].titleName)
        val y = before.height / 2
        // A flip maps column x to width-1-x. With a 400 px wide photo, column 5 must match column
        // 394 of the flipped source.
        for (x in intArrayOf(5, before.width / 4)) assertTrue(same(before.getPixel(x, y), src.getPixel(before.width - 1 - x, y)))
        // The two edges of the original must differ, otherwise the mirror check above would also
        // pass on an unflipped picture.
        assertTrue(!same(before.getPixel(5, y), before.getPixel(before.width - 6, y)))
    }

    /**
     * Runs after every test, so the banner setting the save test turns on can't carry into the
     * next test.
     */
    @After
    fun noBanner() { AppSettings.adPage3 = 0 }

    @Test
    fun saveWritesTheEditedPictureAndShareCarriesIt() {
        // The returned store is kept to read back the single row that Save writes.
        val media = TestMediaStore.install()
        // The intro data's editor banner: the editor has its ads, with no interstitial ready.
        AppSettings.adPage3 = 12
        val editor = openEditor()
        assertNotNull(editor.adController)
        flip(editor)
        click(editor, R.id.home_btn_save_share, FragmentName.Save)
        AppRunner.screenshot(editor, "editor-save")
        // With "Remove watermark" ticked, Save still tells it saved and Share still opens the chooser.
        click(editor, R.id.save_checkBox_removewatermark)
        click(editor, R.id.save_linbtn_save)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved"))
        // The save surface's final bitmap is what the saved file is checked against, at three
        // columns of the middle row.
        val final = editor.findViewById<SurfaceViewSave>(R.id.surface_save)!!.mBitmapFinal!!
        val saved = BitmapFactory.decodeFile(media.rows.single().file.path)
        assertEquals(final.width, saved.width)
        for (x in intArrayOf(5, final.width / 4, final.width / 2)) assertTrue(same(final.getPixel(x, final.height / 2), saved.getPixel(x, final.height / 2)))
        // Consumes whatever start is already queued, so the next read after Share returns the
        // chooser.
        shadowOf(editor).nextStartedActivity
        click(editor, R.id.save_linbtn_share)
        // The chooser carries the real SEND intent in EXTRA_INTENT, so the action and stream are
        // read from that inner intent.
        val share = shadowOf(editor).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must open through the content resolver and decode to a bitmap.
        assertNotNull(BitmapFactory.decodeStream(app.contentResolver.openInputStream(stream)))
        click(editor, R.id.save_linbtn_cancel, FragmentName.Home)
    }

    @Test
    fun undoRestoresTheOriginal() {
        val editor = openEditor()
        val original = editor.sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        flip(editor)
        val flipped = editor.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // Opens Undo and taps the row whose title is the original. The row index is taken from
        // undoHistory, so this relies on the list's children being in history order and all laid
        // out.
        fun tapOriginal() {
            click(editor, R.id.home_iv_undoset, FragmentName.Undo)
            val list = editor.findViewById<RecyclerView>(R.id.undo_recycler)!!
            val titles = editor.viewModel.undoHistory.map { it.titleName }
            val row = list.getChildAt(titles.indexOf(app.getString(R.string.original)))
            val t = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, row.left + row.width / 2f, row.top + row.height / 2f, 0))
            AppRunner.idle(300)
        }
        // Cancel after tapping a step shows the photo as it was.
        tapOriginal()
        click(editor, R.id.undo_linbtn_back, FragmentName.Home)
        // Back after tapping a step restores the flipped preview exactly (sameAs, not a
        // tolerance).
        assertTrue(flipped.sameAs(editor.previewBitmap))
        tapOriginal()
        AppRunner.screenshot(editor, "editor-undo")
        click(editor, R.id.undo_linbtn_ok, FragmentName.Home)
        AppRunner.screenshot(editor, "editor-undone")
        val src = editor.sourceBitmap!!
        val y = src.height / 2
        // After OK on the original step, three columns across the middle row match the unflipped
        // copy again.
        for (x in intArrayOf(5, src.width / 4, src.width - 6)) assertTrue(same(original.getPixel(x, y), src.getPixel(x, y)))
    }

    @Test
    fun undoHistoryKeepsTheNewestStepsEachInItsOwnFile() {
        val editor = openEditor()
        val vm = editor.viewModel
        // Twelve steps, each painting the preview a stronger red, from rgb(0,0,0) for s0 up to
        // rgb(220,0,0) for s11.
        repeat(12) { Canvas(editor.previewBitmap!!).drawColor(Color.rgb(it * 20, 0, 0)); vm.saveUndoStep(app, "s$it", editor.sourceBitmap!!, editor.previewBitmap!!) }
        // Newest first and capped at nine: s11 down to s3, so s0, s1 and s2 are gone, including
        // the original entry.
        assertEquals((11 downTo 3).map { "s$it" }, vm.undoHistory.map { it.titleName })
        // Each of the nine kept steps still has its own file on disk, with no two sharing a path.
        assertEquals(9, vm.undoHistory.map { it.absolutePath }.filter { File(it).exists() }.distinct().size)
        val thumb = BitmapFactory.decodeFile(vm.undoHistory[0].absoluteThumbPath)
        // The newest step's thumbnail shows s11's fill, rgb(220,0,0).
        assertTrue(same(Color.rgb(220, 0, 0), thumb.getPixel(thumb.width / 2, thumb.height / 2)))
    }

    @Test
    fun backOnHomeAsksThenLeavesAndDropsTheUndoFiles() {
        val editor = openEditor()
        flip(editor)
        // The paths are captured before leaving, because the history may be gone after the
        // activity finishes.
        val files = editor.viewModel.undoHistory.map { File(it.absolutePath) }
        editor.onBackPressedDispatcher.onBackPressed()
        AppRunner.idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The first Back only asks: the dialog is up and the activity is still running.
        assertTrue(dialog.isShowing && !editor.isFinishing)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppRunner.idle()
        assertTrue(editor.isFinishing)
        // Two files, the original and the flip step, and confirming the dialog removed both.
        assertTrue(files.size == 2 && files.none { it.exists() })
    }

    @Test
    fun unreadablePhotoSaysSoAndDropsTheProgress() {
        // The intent points at cache/photo.jpg, so overwriting that file with text afterwards
        // makes the photo the editor loads unreadable.
        val intent = EditorRunner.sampleIntent()
        File(app.cacheDir, "photo.jpg").writeText("not a photo")
        val editor = AppRunner.start(intent) as ProcessActivity
        // Waits up to 5 s for the load to give up. The asserts then show the error dialog is up,
        // the progress strip is hidden and busy is cleared.
        AppRunner.idle(5000) { !editor.viewModel.isBusy }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        AppRunner.screenshot(editor, "editor-unreadable")
        assertEquals(View.GONE, editor.findViewById<View>(R.id.process_lin_progress)!!.visibility)
        assertEquals(false, editor.viewModel.isBusy)
    }

    @Test
    fun missingExtrasShowTheErrorDialog() {
        // The intent carries only data_array, with no uri, width or height. The editor must show
        // its error dialog and never create an editor fragment.
        val editor = AppRunner.start(Intent(app, ProcessActivity::class.java).putExtra("data_array", "1,2"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, (editor as ProcessActivity).getEditorFragment())
    }
}
