/*
 * Walks the photo-selection flows end to end: the system picker, the camera, the in-app gallery's
 * All, Recent and folder pages, and the photos screen. Each ends on the crop view and hands a crop
 * file to FacePointActivity. A fresh TestMediaStore is installed before each test, and the photos
 * are synthetic 1600x2000 bitmaps with or without a skin oval. waitFor polls in real time while
 * stepping the main looper, because loading and detection finish off the main thread. Pixel checks
 * use near, and crop boxes are read from HPhotoView's fields.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentUris
import android.graphics.drawable.Icon
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.consent.FaceDatabase
import app.consent.ImagePickerIntents
import com.velvitia.face.follow.util.hgallery.HPhotoView
import com.velvitia.face.follow.AppRunner.launchHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GalleryCropTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: TestMediaStore
    /**
     * The oval's fill colour; a crop's centre pixel matching it shows the crop is on the face.
     */
    private val skin = Color.rgb(224, 172, 140)
    /** The face oval of [photo], in its pixels. */
    private val faceOval = RectF(560f, 500f, 1040f, 1100f)

    @Before
    fun setUp() {
        media = TestMediaStore.install()
        // The "Low" resolution setting: the crop keeps at least 1024 px, so the face box leaves room.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_list_set_res", "1024").commit()
    }

    /** A 1600x2000 photo on a plain blue ground, with a skin-coloured face oval or without one. */
    private fun photo(face: Boolean): Bitmap = Bitmap.createBitmap(1600, 2000, Bitmap.Config.ARGB_8888).apply {
        val c = Canvas(this)
        c.drawColor(Color.rgb(40, 90, 160))
        if (face) c.drawOval(faceOval, Paint().apply { color = skin })
    }

    /**
     * Per-channel tolerance of 11 on red, green and blue, ignoring alpha. It is tighter than the
     * editor test's because these crops are only re-encoded once.
     */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { Math.abs((a shr it and 255) - (b shr it and 255)) < 12 }

    /**
     * Draws the view into an offscreen bitmap of its size and reads the middle pixel, which tells
     * the face and no-face cells apart.
     */
    private fun centre(v: View): Int = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        .also { v.draw(Canvas(it)) }.getPixel(v.width / 2, v.height / 2)

    private fun waitFor(millis: Long = 20000, done: () -> Boolean) {
        // Times out on the wall clock after millis (20 s by default). Each pass advances the main
        // looper by 20 ms and then sleeps 10 ms, so work on other threads can post back.
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The crop screen in [host] once its photo is shown and the detector has placed the box. */
    private fun cropView(host: Activity, detects: Boolean = true): HPhotoView {
        var pv: HPhotoView? = null
        waitFor {
            pv = host.findViewById(R.id.hp_pview_crop)
            // Ready means the crop view exists, the face is parsed (unless detects is false), the
            // matrix is updated, and the screen's progress strip is hidden. The gallery and the
            // photos screen use different progress ids.
            pv != null && (pv!!.mFaceParsed || !detects) && pv!!.mUpdatedMatrix && host.findViewById<View>(if (host is HGalleryActivity) R.id.hg_lin_progress else R.id.hp_lin_progress).visibility != View.VISIBLE
        }
        return pv!!
    }

    /** Drags the crop box's top-left handle 55 px inwards. */
    private fun dragCorner(pv: HPhotoView) {
        // Maps the base bitmap's origin through mMatrixBG into view coordinates, and the drag
        // starts there.
        val corner = floatArrayOf(0f, 0f).also { pv.mMatrixBG.mapPoints(it) }
        val t = SystemClock.uptimeMillis()
        // Moves diagonally by 15 and then 55 px, so both left and top go inward and the right edge
        // stays.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 15f, MotionEvent.ACTION_MOVE to 55f, MotionEvent.ACTION_UP to 55f)
            .forEach { (action, d) -> pv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, corner[0] + d, corner[1] + d, 0)) }
    }

    private fun touch(v: View, x: Float, y: Float, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding lets the looper run past the long-press delay before the UP is sent; with 0 this
        // is a plain tap.
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // none.
        AppRunner.idle()
    }

    /** Taps (or long-presses) the [index]th cell of a grid the way a finger does. */
    private fun tapItem(rv: RecyclerView, index: Int, holdMs: Long = 0) {
        // Cells appear only after the adapter loads, so this waits for the indexed child to exist.
        waitFor { rv.childCount > index }
        val cell = rv.getChildAt(index)
        touch(rv, cell.left + cell.width / 2f, cell.top + cell.height / 2f, holdMs)
    }

    private fun clickDialog(button: Int) {
        // The latest dialog is cast to AlertDialog, so the test fails there if some other dialog
        // came up last.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        AppRunner.idle()
    }

    @Test
    fun pickedPhotoIsCroppedAroundTheFaceAndGoesToFacePoints() {
        val home = launchHome()
        val uri = TestMediaStore.insert(photo(face = true), "Camera", 1)
        home.findViewById<View>(R.id.main_lin_gallery).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult.intent
        // Gallery on Home goes to the system photo picker. Its OK result then starts the crop
        // screen with start_mode 1.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        val next = AppRunner.nextStarted(home)!!
        assertEquals(1, next.getIntExtra("start_mode", 0))
        val crop = AppRunner.start(next) as HGalleryActivity
        val pv = cropView(crop)
        AppRunner.screenshot(crop, "crop-face")

        // The box holds the face and is far smaller than the photo.
        val toPhoto = 1600f / pv.mBitmapBase!!.width
        // mRectCrop is in the base bitmap's pixels, and toPhoto scales it to the 1600-wide photo.
        // A base 800 px wide would double every edge.
        val box = RectF(pv.mRectCrop).apply { left *= toPhoto; top *= toPhoto; right *= toPhoto; bottom *= toPhoto }
        // Insetting by 20 gives x 580–1020 and y 520–1080, so the box must cover the face apart
        // from a thin rim.
        assertTrue("$box", box.contains(RectF(faceOval).apply { inset(20f, 20f) }))
        // The box must be smaller than the photo on both axes, so it has not simply fallen back to
        // the whole picture.
        assertTrue("$box", box.width() < 1300 && box.height() < 1700)

        // Drains starts already queued, so the next read is the one Edit causes.
        while (shadowOf(crop).nextStartedActivity != null) Unit
        crop.findViewById<View>(R.id.hp_linbtn_crop_edit).performClick()
        val facePoint = AppRunner.nextStarted(crop)
        assertEquals(FacePointActivity::class.java.name, facePoint!!.component!!.className)
        // A fresh crop opens face points in new mode, not modify mode.
        assertFalse(facePoint!!.getBooleanExtra("modify_mode", true))
        val saved = BitmapFactory.decodeFile(facePoint!!.getStringExtra("path"))
        assertNotNull(saved)
        // The saved crop's aspect ratio must match the box's within 0.05.
        assertEquals(box.width() / box.height(), saved.width / saved.height.toFloat(), 0.05f)
        assertTrue(near(skin, saved.getPixel(saved.width / 2, saved.height / 2)))
        // Back from face points without a result: the crop screen is usable again.
        shadowOf(crop).receiveResult(facePoint, Activity.RESULT_CANCELED, null)
        AppRunner.idle()
        // After a cancelled face-points run, the crop screen's progress strip is hidden again.
        assertEquals(View.GONE, crop.findViewById<View>(R.id.hg_lin_progress).visibility)
    }

    /** Home's Camera button; the camera writes [shot] (or nothing) and returns OK. */
    private fun capture(home: Activity, shot: Bitmap?): HGalleryActivity {
        home.findViewById<View>(R.id.main_lin_camera).performClick()
        val camera = shadowOf(home).nextStartedActivityForResult.intent
        // The camera intent names its output uri. Writing the JPEG there before sending OK is how
        // a capture is faked.
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // With a null shot nothing is written, so the app gets OK with no image behind the uri.
        shot?.let { app.contentResolver.openOutputStream(out)!!.use { o -> it.compress(Bitmap.CompressFormat.JPEG, 95, o) } }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null)
        return AppRunner.follow(home) as HGalleryActivity
    }

    /** Select all, then Edit: face points opens on a crop of the whole photo, whose ground is [ground]. */
    private fun cropAll(crop: HGalleryActivity, ground: Int): Intent {
        // Select all switches the box to the whole photo before Edit; the no-face test shows it
        // toggles.
        crop.findViewById<View>(R.id.hp_linbtn_crop_selectall).performClick()
        while (shadowOf(crop).nextStartedActivity != null) Unit
        crop.findViewById<View>(R.id.hp_linbtn_crop_edit).performClick()
        val sent = AppRunner.nextStarted(crop)!!
        // Pixel (5,5) of the saved crop must be the ground colour passed in, which tells one
        // capture's crop from another's.
        assertTrue(near(ground, BitmapFactory.decodeFile(sent.getStringExtra("path")).getPixel(5, 5)))
        return sent
    }

    @Test
    fun cameraPhotoWithoutAFaceKeepsTheWholePictureAndCancelLeaves() {
        val home = launchHome()
        // A capture with no photo written: the message shows and the crop screen stays usable.
        val failed = capture(home, null)
        // The failed capture shows its toast once the progress strip is gone, and Cancel then
        // finishes the screen.
        waitFor { failed.findViewById<View>(R.id.hg_lin_progress).visibility == View.GONE }
        assertEquals("Failed to load image info.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        failed.findViewById<View>(R.id.hp_linbtn_crop_cancel).performClick()
        assertTrue(failed.isFinishing)
        val crop = capture(home, photo(face = false))
        val pv = cropView(crop)
        AppRunner.screenshot(crop, "crop-noface")
        val b = pv.mBitmapBase!!
        // The first box spans the whole base bitmap: right at width-1, bottom at the full height.
        assertEquals(RectF(0f, 0f, b.width - 1f, b.height.toFloat()), pv.mRectCrop)
        // Dragging the top-left handle resizes the box; select all toggles to the whole photo and back.
        dragCorner(pv)
        val resized = RectF(pv.mRectCrop)
        // The drag moves left and top more than 20 px inward and leaves the right edge where it
        // was.
        assertTrue("$resized", resized.left > 20 && resized.top > 20 && resized.right == b.width - 1f)
        crop.findViewById<View>(R.id.hp_linbtn_crop_selectall).performClick()
        // Select all gives the full box with both right and bottom at size-1. Pressing it again
        // restores exactly the dragged box.
        assertEquals(RectF(0f, 0f, b.width - 1f, b.height - 1f), pv.mRectCrop)
        crop.findViewById<View>(R.id.hp_linbtn_crop_selectall).performClick()
        assertEquals(resized, pv.mRectCrop)
        // Face points comes back cancelled, and Back then finishes the crop screen just as Cancel
        // does.
        shadowOf(crop).receiveResult(cropAll(crop, Color.rgb(40, 90, 160)), Activity.RESULT_CANCELED, null)
        // Back does what Cancel does.
        crop.onBackPressedDispatcher.onBackPressed()
        assertTrue(crop.isFinishing)
        // A second capture, same size, crops its own photo.
        val second = capture(home, photo(face = false).apply { eraseColor(Color.rgb(200, 40, 40)) })
        // The second capture is all red, so cropAll checks red and the crop cannot come from the
        // earlier blue photo.
        cropView(second)
        cropAll(second, Color.rgb(200, 40, 40))
        second.findViewById<View>(R.id.hp_linbtn_crop_cancel).performClick()
        assertTrue(second.isFinishing)
    }

    /**
     * The gallery intent's flag is the opposite of pickOnly, so pick-only mode passes false.
     */
    private fun openGallery(home: Activity, pickOnly: Boolean) =
        AppRunner.start(ImagePickerIntents.INSTANCE.createGalleryIntent(home, !pickOnly)) as HGalleryActivity

    private fun showPage(gallery: Activity, page: Int, list: Int): RecyclerView {
        // Jumps without animation, then waits for that page's list to show and to have laid out at
        // least one child.
        gallery.findViewById<ViewPager2>(R.id.hg_pager).setCurrentItem(page, false)
        var rv: RecyclerView? = null
        waitFor { rv = gallery.findViewById(list); rv != null && rv!!.isShown && rv!!.childCount > 0 }
        return rv!!
    }

    @Test
    fun inAppGalleryShowsTheMediaStoreByFolderAndATapCropsThePhoto() {
        val home = launchHome()
        TestMediaStore.insert(photo(face = true), "Camera", 2)
        TestMediaStore.insert(photo(face = false), "Download", 1)
        val gallery = openGallery(home, pickOnly = false)
        // The All grid lists both inserted photos.
        waitFor { gallery.findViewById<RecyclerView>(R.id.fa_recyc_grid)?.childCount == 2 }
        AppRunner.screenshot(gallery, "gallery-all")
        showPage(gallery, 0, R.id.fr_recyc_grid)
        AppRunner.idle(500)
        AppRunner.screenshot(gallery, "gallery-recent")
        val folders = showPage(gallery, 2, R.id.fd_recyc_directory)
        // Two folders, Camera and Download, before the third insert.
        assertEquals(2, folders.adapter!!.itemCount)
        // A photo arriving in a new folder: every row then shows its own folder and count.
        TestMediaStore.insert(photo(face = false), "Selfies", 3)
        waitFor { folders.childCount == 3 }
        // The new Selfies folder is listed first, and each row shows its own name and count.
        assertEquals(listOf("Selfies (1)", "Camera (1)", "Download (1)"), (0..2).flatMap { AppRunner.texts(folders.getChildAt(it)) })
        AppRunner.screenshot(gallery, "gallery-folders")
        folders.getChildAt(1).performClick()
        val grid = gallery.findViewById<RecyclerView>(R.id.fd_recyc_grid)
        // Camera's grid has two cells: cell 0 leads back, and cell 1 is the photo.
        waitFor { grid.isShown && grid.childCount == 2 }
        AppRunner.idle(500)
        AppRunner.screenshot(gallery, "gallery-folder-grid")
        // The first cell leads back; another folder's grid then shows that folder's photo.
        tapItem(grid, 0)
        waitFor { folders.isShown && !grid.isShown }
        folders.getChildAt(2).performClick()
        // Download's photo has no face, so its cell's centre is not skin, which shows the grid
        // reloaded for the other folder.
        waitFor { grid.isShown && !near(skin, centre(grid.getChildAt(1))) }
        tapItem(grid, 0)
        waitFor { folders.isShown && !grid.isShown }
        folders.getChildAt(1).performClick()
        // Back on Camera, the cell shows the face again.
        waitFor { grid.isShown && near(skin, centre(grid.getChildAt(1))) }
        tapItem(grid, 1)
        val pv = cropView(gallery)
        // A tap in a folder grid goes straight to the crop, and the box is narrower than 90% of
        // the photo, so detection narrowed it.
        assertTrue(pv.mRectCrop.width() < pv.mBitmapBase!!.width * 0.9f)
        AppRunner.screenshot(gallery, "gallery-crop")
    }

    @Test
    fun pickModeHandsTheTappedPhotoBack() {
        val home = launchHome()
        val uri = TestMediaStore.insert(photo(face = false), "Camera", 1)
        val gallery = openGallery(home, pickOnly = true)
        var all: RecyclerView? = null
        waitFor { all = gallery.findViewById(R.id.fa_recyc_grid); all?.childCount == 1 }
        tapItem(all!!, 0)
        // In pick mode a tap finishes the gallery with RESULT_OK and the tapped photo's uri.
        assertTrue(gallery.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        assertEquals(uri, shadowOf(gallery).resultIntent.data)
    }

    private fun recentFace(): File = File(app.cacheDir, "recent_face.jpg").apply {
        // Writes a face JPEG into the cache and records its path in FaceDatabase, which is where
        // the Recent tab reads from.
        outputStream().use { photo(face = true).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        FaceDatabase(app).open().apply { saveFace(path, "0", "0", 0, 0); close() }
    }

    /**
     * Opens the database, asks whether the path is still recorded, closes it, and returns the
     * answer.
     */
    private fun inRecent(path: String) = FaceDatabase(app).open().run { hasFacePath(path).also { close() } }

    @Test
    fun recentFaceOpensInPhotosWhereDeleteRemovesItFromTheList() {
        val home = launchHome()
        val face = recentFace()
        // This face is the only recent one.
        FaceDatabase(app).open().apply {
            // Column 1 of each row is read as the path and compared with the new face's, and every
            // other recorded face is removed. This leaves the Recent tab with one item.
            val paths = queryAllFaces().use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }
            paths.filter { it != face.path }.forEach { deleteFaceByPath(it) }
            close()
        }
        // The gallery is built through Robolectric's controller rather than AppRunner, because the
        // test later pauses it and brings it back.
        val host = Robolectric.buildActivity(HGalleryActivity::class.java, ImagePickerIntents.INSTANCE.createGalleryIntent(home, true)).setup()
        val gallery = host.get()
        val recent = showPage(gallery, 0, R.id.fr_recyc_grid)
        val adapter = recent.adapter as app.gallery.GalleryAdapter
        assertEquals(1, adapter.itemCount)
        tapItem(recent, 0)
        val next = shadowOf(gallery).nextStartedActivity
        // A Recent item opens the photos screen with the file path in g_db_uri.
        assertEquals(face.path, next.getStringExtra("g_db_uri"))
        // The gallery is paused and stopped while the photos screen runs, as it would be behind
        // it.
        host.pause().stop()
        val photos = AppRunner.start(next) as PhotosActivity
        val pv = cropView(photos, detects = false)
        dragCorner(pv)
        val frame = RectF(pv.mRectCrop)
        AppRunner.screenshot(photos, "photos")
        photos.findViewById<View>(R.id.hp_linbtn_crop_edit).performClick()
        val facePoint = AppRunner.nextStarted(photos)!!
        assertEquals(FacePointActivity::class.java.name, facePoint.component!!.className)
        assertNotNull(BitmapFactory.decodeFile(facePoint.getStringExtra("path")))
        shadowOf(photos).receiveResult(facePoint, Activity.RESULT_CANCELED, null)
        AppRunner.idle()
        // Edit left the frame where it was.
        assertEquals(frame, pv.mRectCrop)
        photos.findViewById<View>(R.id.hp_linbtn_crop_delete).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(photos.isFinishing)
        assertFalse(inRecent(face.path))
        // Deleting from Recent only drops the database row; the file stays on disk.
        assertTrue(face.exists())
        // Back in the gallery, the Recent tab is empty.
        host.restart().start().resume()
        // Restarting the gallery reloads Recent, which must become empty within 2 s.
        AppRunner.idle(2000) { adapter.itemCount == 0 }
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun longPressInRecentRemovesTheEntry() {
        val home = launchHome()
        val face = recentFace()
        val gallery = openGallery(home, pickOnly = false)
        val recent = showPage(gallery, 0, R.id.fr_recyc_grid)
        val adapter = recent.adapter as app.gallery.GalleryAdapter
        val before = adapter.itemCount
        // Finds the item whose mimeType equals the face's path, which is how the adapter's items
        // are matched to this file.
        val index = (0 until before).first { adapter.getItem(it)!!.mimeType == face.path }
        // A 1000 ms hold makes the touch a long press, which asks before removing the item.
        tapItem(recent, index, holdMs = 1000)
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // Confirming removes exactly that one item and its database row.
        assertEquals(before - 1, adapter.itemCount)
        assertFalse(inRecent(face.path))
    }

    @Test
    fun photosDeletesAMediaStorePhotoAfterTheSystemConfirms() {
        val uri = TestMediaStore.insert(photo(face = true), "Camera", 1)
        val confirm = PendingIntent.getActivity(app, 0, Intent("confirm.delete"), PendingIntent.FLAG_IMMUTABLE)
        // The delete hook throws RecoverableSecurityException with a "confirm.delete" action, the
        // way the platform asks the user before deleting a photo the app does not own.
        media.confirmDelete = {
            throw RecoverableSecurityException(SecurityException("not the owner"), "Allow?",
                RemoteAction(Icon.createWithResource(app, R.drawable.placeholder), "Allow", "Allow", confirm))
        }
        val photos = AppRunner.start(Intent(app, PhotosActivity::class.java)
            .putExtra("g_uri", uri).putExtra("g_id", ContentUris.parseId(uri))) as PhotosActivity
        cropView(photos, detects = false)
        photos.findViewById<View>(R.id.hp_linbtn_crop_delete).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // After the first attempt the row is still there, and the confirmation is started for a
        // result.
        assertEquals(1, media.rows.size)
        val ask = shadowOf(photos).nextStartedActivityForResult
        assertEquals("confirm.delete", ask.intent.action)
        shadowOf(photos).receiveResult(ask.intent, Activity.RESULT_OK, null)
        AppRunner.idle()
        // An OK from the confirmation retries the delete. The row is then gone and the photos
        // screen finishes.
        assertEquals(0, media.rows.size)
        assertTrue(photos.isFinishing)
    }
}
