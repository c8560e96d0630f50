/*
 * Robolectric tests of the apply button on Main. With no launcher package known, it shows an error
 * dialog online, and offline it shows a no-connection dialog whose positive button fetches the
 * catalogue again. With the catalogue served, it starts the launcher's ApplyActivity and records
 * the apply time. When no activity can take that start, it shows an install dialog whose positive
 * button opens the launcher's market page. Each test points the catalogue setting at a loopback
 * server or a dead port before startMain, because startMain waits for the catalogue to answer.
 */
package com.meldatec

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ApplyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opened under Repository.Preferences, so the tests seed and read the same keys that Main
     * writes.
     */
    private val preferences = app.getSharedPreferences(Repository.Preferences, Context.MODE_PRIVATE)

    /**
     * The cast fails the test if no alert dialog has been shown yet.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // Runs the main looper so that work posted by the click is done before the caller asserts.
        idle()
    }

    @Test
    fun noLauncherKnownGivesAnErrorOnlineAndARefreshOffline() {
        // An empty package name means the app knows no launcher to start.
        DataRepository.PACKAGENAME = ""
        // The catalogue setting points at a port that nothing answers, so startMain ends with no
        // themes loaded.
        noCatalogue()
        // The rating prompt is due, and still the refresh does not show it.
        preferences.edit().putLong(Repository.KEY_THEME_APPLY_MILLIS, System.currentTimeMillis()).commit()
        val main = startMain()
        val apply = main.findViewById<Button>(R.id.apply)
        apply.performClick()
        assertEquals(main.getString(R.string.message_unknown), shadowOf(latestDialog()).message)

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // A null active network makes the app see the device as offline; the saved network is put
        // back before the retry.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        apply.performClick()
        val noConnection = latestDialog()
        assertEquals(main.getString(R.string.message_no_connection), shadowOf(noConnection).message)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The server starts only now, so the retry reaches a live catalogue while the first try
        // could not.
        val server = serveCatalogue()
        noConnection.press(AlertDialog.BUTTON_POSITIVE)
        // Row 0 is the top bar and row 1 is the loader or empty row, so a count above 2 means
        // themes arrived.
        await { main.grid().adapter!!.itemCount > 2 }
        assertEquals(noConnection, latestDialog())
        server.stop(0)
    }

    @Test
    fun applyStartsTheLauncherAndRecordsTheTime() {
        val server = serveCatalogue()
        val main = startMain()
        main.findViewById<Button>(R.id.apply).performClick()
        val launch = shadowOf(main).nextStartedActivity
        assertEquals(ComponentName("com.example.gearlauncher", "com.example.gearlauncher.ApplyActivity"), launch.component)
        assertEquals(Intent.ACTION_VIEW, launch.action)
        // The flags must equal NEW_TASK exactly; any extra flag fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.flags)
        assertEquals(main.packageName, launch.getStringExtra("package"))
        // A nonzero value shows that a successful start wrote the apply time.
        assertNotEquals(0L, preferences.getLong(Repository.KEY_THEME_APPLY_MILLIS, 0))
        server.stop(0)
    }

    @Test
    fun failedStartShowsTheInstallDialogWhoseYesOpensTheLauncherStorePage() {
        val server = serveCatalogue()
        val main = startMain()
        // With activity checking on, a start whose intent resolves to nothing fails, so the
        // launcher start fails and only the registered market link can open.
        shadowOf(app).checkActivities(true)
        handle("market://details?id=com.example.gearlauncher")
        main.findViewById<Button>(R.id.apply).performClick()
        val install = latestDialog()
        assertEquals(main.getString(R.string.message_install_launcher), shadowOf(install).message)
        // The apply time stays at its default of 0 when the start fails.
        assertEquals(0L, preferences.getLong(Repository.KEY_THEME_APPLY_MILLIS, 0))
        install.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.gearlauncher", shadowOf(main).nextStartedActivity.dataString)
        server.stop(0)
    }
}
