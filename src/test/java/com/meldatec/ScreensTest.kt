/*
 * One Robolectric test of the screenshot strip in Main's top bar row. Tapping a screenshot opens
 * the detail pager at that screenshot, and tapping inside the pager hides it. A back press while
 * the pager is open hides it and counts one interstitial. A second back press finishes the
 * activity.
 */
package com.meldatec

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.startapp.sdk.adsbase.StartAppAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun screenshotOpensTheDetailViewAndBackClosesIt() {
        noCatalogue()
        val main = startMain()
        // The strip sits inside row 0, the top bar of the grid.
        val strip = main.grid().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.pager_container)
        val detail = main.findViewById<View>(R.id.detail)
        val pager = main.findViewById<ViewPager2>(R.id.viewpager2)
        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertEquals(View.VISIBLE, detail.visibility)
        assertEquals(2, pager.currentItem)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.INVISIBLE, detail.visibility)

        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // adsShown is a global counter, so the check compares it to the value read just before the
        // back press.
        val ads = StartAppAd.adsShown
        main.onBackPressed()
        assertEquals(View.INVISIBLE, detail.visibility)
        assertEquals(ads + 1, StartAppAd.adsShown)
        // The first back press only closes the detail view and leaves the activity running.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
