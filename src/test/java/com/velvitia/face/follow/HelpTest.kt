/*
 * Starts HelpActivity through AppRunner with a "helptype" extra and checks the description and
 * button text that each help page shows. The facepoint type has a single page, and its OK button
 * finishes the activity. The blemish type has three pages, and the activity finishes only on the
 * third click.
 */
package com.velvitia.face.follow

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    /**
     * Builds an explicit intent carrying the type under "helptype" and casts the started activity,
     * so a different activity class fails the test with a ClassCastException.
     */
    private fun help(type: Int) = AppRunner.start(
        Intent(RuntimeEnvironment.getApplication(), HelpActivity::class.java).putExtra("helptype", type)) as HelpActivity

    private fun text(h: HelpActivity, id: Int) = h.findViewById<TextView>(id).text.toString()

    @Test
    fun facePointTipIsOnePage() {
        val h = help(HelpActivity.TYPE_FACEPOINT)
        assertEquals(h.getString(R.string.howto_facepoint_eye), text(h, R.id.help_tv_desc))
        AppRunner.screenshot(h, "help-facepoint")
        h.findViewById<View>(R.id.help_tv_ok).performClick()
        assertTrue(h.isFinishing)
    }

    @Test
    fun blemishTipsStepThroughThreePages() {
        val h = help(HelpActivity.TYPE_BLEMISH)
        val descs = listOf(R.string.howto_blemish_desc1, R.string.howto_blemish_desc2, R.string.howto_blemish_desc3)
        for ((i, d) in descs.withIndex()) {
            assertEquals(h.getString(d), text(h, R.id.help_tv_desc))
            // For pages 0 and 1 (i < 2) the button must read R.string.next; on page 2 it must read
            // the platform OK string, and that click is the one that finishes the activity.
            assertEquals(h.getString(if (i < 2) R.string.next else android.R.string.ok), text(h, R.id.help_tv_ok))
            AppRunner.idle(600)
            AppRunner.screenshot(h, "help-blemish-${i + 1}")
            // Checked before every click, so the first two clicks are proven to only turn the
            // page.
            assertFalse(h.isFinishing)
            h.findViewById<View>(R.id.help_tv_ok).performClick()
        }
        assertTrue(h.isFinishing)
    }
}
