package com.meldatec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README), left out of the test run: serves the catalogue stand-in on 127.0.0.1:8765, launches Main
 * in Robolectric, the app's host, as the system does, prints what the screen shows and draws it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = serveCatalogue(8765)
        val main = startMain()
        // The splash closes after 2 s; the images load meanwhile.
        repeat(30) { idle(100); Thread.sleep(50) }
        println("Downloads: " + main.findViewById<TextView>(R.id.downloads).text)
        println("Apply button: " + main.findViewById<TextView>(R.id.apply).text)
        val grid = main.grid()
        for (position in 0 until grid.adapter!!.itemCount) {
            val row = grid.findViewHolderForAdapterPosition(position)?.itemView
            println("Row $position: " + when (grid.adapter!!.getItemViewType(position)) {
                Repository.MainAdapter.VTYPE_TOP -> "top bar, " +
                        row?.findViewById<RecyclerView>(R.id.pager_container)?.adapter?.itemCount + " screenshots"
                Repository.MainAdapter.VTYPE_LOADER -> "loading"
                Repository.MainAdapter.VTYPE_EMPTY -> "empty"
                else -> "theme " + row?.findViewById<TextView>(R.id.textview)?.text
            })
        }
        val screen = main.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to target/start.png")
        server.stop(0)
    }
}
