/*
 * One Robolectric test of Main's overflow menu. The more button toggles the menu layout and swaps
 * its icon between close and more. Each item closes the menu and then starts its activity or, for
 * rating, shows a dialog. The catalogue points at a dead port because the menu needs no themes.
 */
package com.meldatec

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun moreTogglesTheMenuAndEachItemDoesItsJobAndClosesIt() {
        noCatalogue()
        val main = startMain()
        val more = main.findViewById<ImageButton>(R.id.more)
        val menu = main.findViewById<View>(R.id.more_layout)
        more.performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        // createdFromResId tells which drawable resource the button shows now.
        assertEquals(R.drawable.close, shadowOf(more.drawable).createdFromResId)
        more.performClick()
        assertEquals(View.GONE, menu.visibility)
        assertEquals(R.drawable.more, shadowOf(more.drawable).createdFromResId)

        // Opens the menu, taps one item, checks that the menu closed, and returns the next started
        // activity, or null if there is none.
        fun item(id: Int): Intent? {
            more.performClick()
            main.findViewById<View>(id).performClick()
            assertEquals(View.GONE, menu.visibility)
            return shadowOf(main).nextStartedActivity
        }
        assertEquals("https://policy.example/privacy", item(R.id.policy)!!.dataString)
        val chooser = item(R.id.share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose text must carry the app's own store link.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.meldatec.leather.gears.themeapp"))
        val delete = item(R.id.delete)!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.meldatec.leather.gears.themeapp", delete.dataString)
        // Rate starts no activity; it shows the rating dialog instead.
        assertNull(item(R.id.rate))
        val rating = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(rating.isShowing)
        assertEquals(main.getString(R.string.title_rate_theme), shadowOf(rating).title)
    }
}
