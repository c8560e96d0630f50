/*
 * Robolectric tests of how Main fills its grid from the catalogue: which themes are left out and
 * in what order, falling back to the last good answer, the empty row when nothing is cached, and
 * opening a theme's store page. Row 0 of the grid is the top bar, so themes are read from position
 * 1 on.
 */
package com.meldatec

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.widget.TextView
import com.meldatec.leather.gears.themeapp.Main
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The four themes as the grid shows them when none of their packages is installed.
     */
    private val all = listOf("Brass Cogs", "Copper Rivets", "Saddle Brown", "Old Map")

    /**
     * Registers the package with Robolectric's package manager, so the app sees it as installed.
     */
    private fun install(pack: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pack })

    /**
     * Starts at 1 to skip the top bar; the non-null assertion fails if a row has no laid-out view.
     */
    private fun Main.themes() = (1 until grid().adapter!!.itemCount).map {
        grid().findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textview).text.toString()
    }

    private fun Main.applyLabel() = findViewById<TextView>(R.id.apply).text.toString()

    @Test
    fun gridShowsThemesNewestFirstWithoutOwnOrInstalledPackages() {
        // The installed saddle theme is dropped from the grid, and with the launcher installed the
        // apply label has no "(Ad)" suffix.
        install("com.example.theme.saddle")
        install("com.example.gearlauncher")
        val server = serveCatalogue()
        val main = startMain()
        assertEquals(listOf("Brass Cogs", "Copper Rivets", "Old Map"), main.themes())
        assertEquals("25000+", main.findViewById<TextView>(R.id.downloads).text.toString())
        assertEquals(main.getString(R.string.apply_theme), main.applyLabel())
        server.stop(0)
    }

    @Test
    fun lastAnswerShowsWhenTheServerFailsOrIsGoneOrOffline() {
        val server = serveCatalogue()
        assertEquals(all, startMain().themes())
        // A body that is not the catalogue (here a thumbnail) keeps the last answer.
        System.setProperty("catalogue.url", System.getProperty("catalogue.url").replace("static.json", "brass.png"))
        assertEquals(all, startMain().themes())
        server.stop(0)
        // Once stopped, the server refuses connections, and the grid still shows the cached
        // themes.
        val main = startMain()
        assertEquals(all, main.themes())
        // No launcher is installed in this test, so the label carries the "(Ad)" suffix.
        assertEquals(main.getString(R.string.apply_theme) + "(Ad)", main.applyLabel())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(all, startMain().themes())
    }

    @Test
    fun noAnswerAndNoCacheShowsTheEmptyRow() {
        noCatalogue()
        // Each Robolectric test starts with fresh app data, so there is no cached answer, and
        // position 1 holds the empty row.
        val row = startMain().grid().findViewHolderForAdapterPosition(1)!!
        assertEquals(Repository.MainAdapter.VTYPE_EMPTY, row.itemViewType)
    }

    @Test
    fun tappingAThemeOpensItsStorePage() {
        val server = serveCatalogue()
        val main = startMain()
        val cell = main.grid().findViewHolderForAdapterPosition(1)!!.itemView
        cell.performClick()
        // Activity checking is off here, so the market link starts even though no activity handles
        // it.
        assertEquals("market://details?id=com.example.theme.brass", shadowOf(main).nextStartedActivity.dataString)
        // Nothing handles market: links here, the web store does.
        shadowOf(app).checkActivities(true)
        handle("https://play.google.com/store/apps/details?id=com.example.theme.brass")
        // The market start now fails, so the same tap falls back to the web store link registered
        // by handle.
        cell.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.theme.brass", shadowOf(main).nextStartedActivity.dataString)
        server.stop(0)
    }
}
