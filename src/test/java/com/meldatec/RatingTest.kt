/*
 * Robolectric tests of when Main shows the rating prompt at start and what its positive button
 * records. promptsAtStart seeds the apply, popup and rate times as ages before now, along with the
 * acceptance count, then starts Main. It reports a prompt when the stored popup time no longer
 * equals the seeded value, because a shown prompt writes its own time.
 */
package com.meldatec

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RatingTest {
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences(Repository.Preferences, Context.MODE_PRIVATE)
    /**
     * One minute in milliseconds: 60 × 1000 = 60000.
     */
    private val minute = 60 * 1000L

    @Test
    fun anAppliedThemeBringsThePromptAtTheNextStartAndYesOpensTheStorePage() {
        val server = serveCatalogue()
        // Applying in the first Main shows no prompt; the prompt only comes at the next start.
        startMain().findViewById<Button>(R.id.apply).performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val main = startMain()
        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        assertEquals(main.getString(R.string.title_rate_theme), shadowOf(prompt).title)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNotEquals(0L, preferences.getLong(Repository.KEY_RATE_MILLIS, 0))
        // Pressing yes stores the rating time and raises the count from 0 to 1.
        assertEquals(1, preferences.getInt(Repository.KEY_RATE_COUNT, 0))
        assertEquals("market://details?id=com.meldatec.leather.gears.themeapp", shadowOf(main).nextStartedActivity.dataString)
        server.stop(0)
    }

    /** Whether the prompt shows at a start, with the times given as ages; a prompt records its time. */
    private fun promptsAtStart(applied: Long, popup: Long, rated: Long, count: Int): Boolean {
        // Taken once, so the seeded times and the comparison share one base; for example, popup =
        // 6 minutes stores now − 360000.
        val now = System.currentTimeMillis()
        preferences.edit().putLong(Repository.KEY_THEME_APPLY_MILLIS, now - applied)
                .putLong(Repository.KEY_POPUP_TIME, now - popup).putLong(Repository.KEY_RATE_MILLIS, now - rated)
                .putInt(Repository.KEY_RATE_COUNT, count).commit()
        startMain()
        // An unchanged popup time means no prompt was shown.
        return preferences.getLong(Repository.KEY_POPUP_TIME, 0) != now - popup
    }

    @Test
    fun thePromptWaitsForItsRules() {
        val server = serveCatalogue()
        // No theme applied since the last prompt.
        assertFalse(promptsAtStart(applied = 10 * minute, popup = 6 * minute, rated = 60 * minute, count = 0))
        // The last prompt is under 5 minutes old.
        assertFalse(promptsAtStart(applied = minute, popup = 4 * minute, rated = 60 * minute, count = 0))
        // 15 minutes since the last rating, up to 3 acceptances; 5 hours a count after that.
        assertFalse(promptsAtStart(applied = minute, popup = 6 * minute, rated = 14 * minute, count = 3))
        // With a count of 4, the wait is 4 × 5 hours = 20 hours, so a rating 19 hours old is still
        // too recent.
        assertFalse(promptsAtStart(applied = minute, popup = 6 * minute, rated = 19 * 60 * minute, count = 4))
        // At 21 hours the 20-hour wait has passed, and the other rules hold: a theme was applied
        // after the last prompt, and that prompt is over 5 minutes old.
        assertTrue(promptsAtStart(applied = minute, popup = 6 * minute, rated = 21 * 60 * minute, count = 4))
        server.stop(0)
    }
}
