/*
 * One Robolectric test of Main's first layout while the catalogue is still loading: a content
 * root, a three-column grid whose top row spans all three columns, a five-screenshot strip, and
 * the loader row at position 1.
 */
package com.meldatec

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldatec.leather.gears.themeapp.Main
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainShowsTopBarAndLoaderInAThreeColumnGrid() {
        // A server that takes the connection and never answers keeps the loader up.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("catalogue.url", "http://127.0.0.1:${silent.localPort}/static.json")
            // Built directly rather than through startMain, which would wait for the loader row to
            // go away and never return here.
            val main = Robolectric.buildActivity(Main::class.java).setup().get()
            idle()
            assertEquals(R.id.content, main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).id)
            val grid = main.grid()
            val columns = grid.layoutManager as GridLayoutManager
            assertEquals(3, columns.spanCount)
            // A span size of 3 at position 0 makes the top bar fill the whole width.
            assertEquals(3, columns.spanSizeLookup.getSpanSize(0))
            val strip = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.pager_container)
            assertEquals(5, strip.adapter!!.itemCount)
            // The silent server never answers, so position 1 still holds the loader row.
            assertEquals(Repository.MainAdapter.VTYPE_LOADER, grid.findViewHolderForAdapterPosition(1)!!.itemViewType)
        }
    }
}
