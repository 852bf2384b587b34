/*
 * Builds an editor launch intent from the first bundled sample and its stored landmarks, then
 * drives ProcessActivity's fragments the way a user would. sampleIntent writes a marked copy of
 * the photo to the cache, and openEditor starts the editor on it and waits for Home. click,
 * tapItem and templateSkin then move between fragments. Each one settles on waitFor or a fixed
 * idle before returning, so the next step sees a resumed screen.
 */
package com.velvitia.face.follow

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.consent.FaceDatabase
import app.consent.FirstInit
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.ui.warptemplate.WarpTemplateFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Opens the editor on a bundled sample and drives its tools as a user does. */
object EditorRunner {
    /**
     * A getter, so each use reads the application Robolectric has set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The first bundled sample and the 75 landmarks FirstInit registers for it, with a blue mark at its left so flips show. */
    fun sampleIntent(draw: (Canvas) -> Unit = {}): Intent {
        FirstInit.INSTANCE.initialize(app)
        val db = FaceDatabase(app).open()
        // The !! fails the test at once if no path comes back for sample 1.
        val path = FirstInit.INSTANCE.getSamplePath(app, 1)!!
        val c = db.queryFacesByPath(path)
        // The sample must already have a stored landmark row, or there is nothing to put in the
        // extras below.
        assertTrue(c.moveToFirst())
        // The decoded bitmap is copied into a mutable ARGB_8888 one, because a Canvas can only
        // draw into a mutable bitmap.
        val photo = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true)
        // The blue bar spans x 0–60 and y 300–500, and the caller's draw runs after it, so a
        // caller can paint over the mark too (a full grey fill hides it).
        Canvas(photo).apply { drawRect(0f, 300f, 60f, 500f, Paint().apply { color = Color.BLUE }); draw(this) }
        val file = File(app.cacheDir, "photo.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The extras copy the string and ints out of the cursor, so closing the cursor and
        // database afterwards leaves the intent complete.
        val intent = Intent(app, ProcessActivity::class.java).putExtra("uri", Uri.fromFile(file))
            .putExtra("data_array", c.getString(c.getColumnIndexOrThrow("data_array")))
            .putExtra("width", c.getInt(c.getColumnIndexOrThrow("width"))).putExtra("height", c.getInt(c.getColumnIndexOrThrow("height")))
            .putExtra("extra_array", "")
        c.close(); db.close()
        return intent
    }

    fun openEditor(draw: (Canvas) -> Unit = {}): ProcessActivity {
        val editor = AppRunner.start(sampleIntent(draw)) as ProcessActivity
        waitFor(editor, FragmentName.Home)
        return editor
    }

    /**
     * Ready means the named fragment is current and resumed and the progress strip is hidden. The
     * assertEquals then reports the actual fragment if the wait ended without reaching it, and the
     * short idle lets the resumed screen settle.
     */
    fun waitFor(editor: ProcessActivity, name: FragmentName) {
        AppRunner.idle(15000) { editor.currentFragment == name && editor.getEditorFragment()?.isResumed == true &&
            editor.findViewById<View>(R.id.process_lin_progress)!!.visibility == View.GONE }
        assertEquals(name, editor.currentFragment)
        AppRunner.idle(300)
    }

    fun click(editor: ProcessActivity, id: Int, next: FragmentName? = null) {
        editor.findViewById<View>(id)!!.performClick()
        // Without a target fragment there is nothing to wait on, so a fixed 700 ms idle stands in
        // for it.
        if (next != null) waitFor(editor, next) else AppRunner.idle(700)
    }

    /** Taps row [pos] of the list [list] as a finger does. */
    fun tapItem(editor: ProcessActivity, list: Int, pos: Int) {
        // The list scrolls first, because findViewByPosition only finds rows that are laid out. An
        // off-screen row would otherwise make the !! fail.
        val rv = editor.findViewById<RecyclerView>(list)!!; rv.scrollToPosition(pos); AppRunner.idle(300)
        val row = rv.layoutManager!!.findViewByPosition(pos)!!; val t = SystemClock.uptimeMillis()
        // DOWN and UP share the row's centre and a 20 ms event time, and they go to the
        // RecyclerView rather than the row, so its own touch handling picks the child.
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) { rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, a, row.left + row.width / 2f, row.top + row.height / 2f, 0)); AppRunner.idle(50) }
        AppRunner.idle(300)
    }

    /** Opens Template, taps the Skin tab's first item and returns the photo as the view then shows it. */
    fun templateSkin(editor: ProcessActivity): Bitmap {
        click(editor, R.id.home_btn_warp_template, FragmentName.WarpTemplate); click(editor, R.id.warptemplate_linbtn_skinsketch)
        tapItem(editor, R.id.process_recyc_template, 1); AppRunner.idle(1000); AppRunner.screenshot(editor, "template-skin")
        // This returns the surface's final bitmap, not a copy of the screenshot taken above.
        return (editor.getEditorFragment() as WarpTemplateFragment).getWarpSurface()!!.mBitmapFinal!!
    }

}
