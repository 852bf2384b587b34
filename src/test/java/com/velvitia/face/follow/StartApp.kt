/*
 * Drives the app from its launcher intent under Robolectric and checks where each launch lands. On
 * a fresh install the route is intro, then cover, then home, and the cover's Next button is tapped
 * once per page to get past it. A later launch, with the intro flag already stored, goes straight
 * to home.
 */
package com.velvitia.face.follow

import android.view.View
import app.consent.PrefStore
import com.velvitia.face.follow.cover.CoverActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** README's start command: starts the app as a device does and screenshots each screen reached. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun firstLaunchRoutesIntroCoverHome() {
        val intro = AppRunner.start(AppRunner.launcherIntent())
        assertTrue(intro is IntroActivity)
        AppRunner.screenshot(intro, "1-intro")
        val cover = AppRunner.follow(intro)
        assertTrue(cover is CoverActivity)
        AppRunner.screenshot(cover!!, "2-cover")
        // Each tap is followed by an idle, so the click's work runs before the next tap. The count
        // comes from CoverActivity.pageCount.
        repeat(CoverActivity.pageCount) {
            cover.findViewById<View>(R.id.cover_tv_next).performClick()
            AppRunner.idle()
        }
        val home = AppRunner.follow(cover)
        assertTrue(home is MainActivity)
        AppRunner.screenshot(home!!, "3-home")
        println("Showing: " + home.javaClass.name)
    }

    @Test
    fun laterLaunchGoesStraightHome() {
        // Storing view_intro as true before launching makes this count as a later launch, so the
        // assertion expects home with no intro or cover.
        PrefStore(RuntimeEnvironment.getApplication()).putBoolean("view_intro", true)
        val home = AppRunner.follow(AppRunner.start(AppRunner.launcherIntent()))
        assertTrue(home is MainActivity)
    }
}
