package com.velvitia.face.follow

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.consent.PrefStore
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs the app under Robolectric the way a device does: the launcher activity from the manifest,
 * then each activity the current one starts. Screenshots go to target/screens.
 */
object AppRunner {
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(query, 0).first().activityInfo
        return Intent(query).setClassName(info.packageName, info.name)
    }

    private var providersOf: Any? = null

    /** Robolectric starts no content provider by itself: install the manifest's, as a device does. */
    private fun installProviders() {
        val app = RuntimeEnvironment.getApplication()
        if (providersOf === app) return
        providersOf = app
        // FileProvider caches its roots statically; each test has new data folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            try {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
            } catch (e: IllegalStateException) {
                // ML Kit's process-wide context outlives one test in the same sandbox.
            }
        }
    }

    fun start(intent: Intent): Activity {
        installProviders()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Runs the main looper, waiting up to [millis] for background work, until [done] holds. */
    fun idle(millis: Long = 200, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** The intent [activity] started next, waiting for background work to start it. */
    fun nextStarted(activity: Activity, millis: Long = 10000): Intent? {
        var next: Intent? = null
        idle(millis) { next = shadowOf(activity).nextStartedActivity; next != null }
        return next
    }

    /** Starts the activity that [activity] started, if any. */
    fun follow(activity: Activity, millis: Long = 10000): Activity? = nextStarted(activity, millis)?.let { start(it) }

    /** Starts the app as a later launch does (cover already seen) and returns home. */
    fun launchHome(): MainActivity {
        PrefStore(RuntimeEnvironment.getApplication()).putBoolean("view_intro", true)
        return follow(start(launcherIntent())) as MainActivity
    }

    /** Every text shown inside [view]. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
