package com.meldatec

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.meldatec.leather.gears.themeapp.Main
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Test helpers: the catalogue stand-in (the files in stubs/catalogue) served on loopback, and the start of Main.

/** Serves stubs/catalogue on 127.0.0.1 and points the app's catalogue setting at it. */
fun serveCatalogue(port: Int = 0): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        val file = File("stubs/catalogue" + exchange.requestURI.path)
        val bytes = if (file.isFile) file.readBytes() else null
        exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }
    server.start()
    System.setProperty("catalogue.url", "http://127.0.0.1:${server.address.port}/static.json")
    return server
}

/** Points the catalogue setting at a loopback port that nothing answers. */
fun noCatalogue() = System.setProperty("catalogue.url", "http://127.0.0.1:9/static.json")

fun idle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done] holds, while the catalogue is fetched on another thread. */
fun await(done: () -> Boolean) {
    repeat(500) {
        idle()
        if (done()) return idle()
        Thread.sleep(20)
    }
    throw AssertionError("the catalogue did not answer")
}

fun Main.grid(): RecyclerView = findViewById(R.id.recycler_main)

/** Starts Main as the system does and waits until the catalogue has answered (the loader row is gone). */
fun startMain(): Main = Robolectric.buildActivity(Main::class.java).setup().get().also { main ->
    await { main.grid().adapter!!.getItemViewType(1) != Repository.MainAdapter.VTYPE_LOADER }
}

/** Lets a view intent for [uri] find an activity, for tests that check that the others find none. */
fun handle(uri: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
    Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Page" } }
)
