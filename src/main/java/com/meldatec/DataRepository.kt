/*
 * Loads a theme catalogue and reports it through callbacks on the main thread. jsonLoader fetches
 * the body on an IO coroutine when checkConnection finds a network, keeps the last parseable body
 * in a cache file, and falls back to that file when the fetch fails or is skipped. handleJson
 * decodes the base64 "static" field into PACKAGENAME and COMPONENTCLASS, keeps the themes not
 * installed on the device and sorts them newest first. A load ends in onThemeSuccess or
 * onLoadError.
 */
package com.meldatec

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64

import java.io.File
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object DataRepository {

    // Global access
    var PACKAGENAME          = ""
    /**
     * Both stay empty until handleJson decodes a "static" value.
     */
    var COMPONENTCLASS       = ""
    /**
     * Loading JSON file and interpreting it
     */
    fun jsonLoader(
        context: Context,
        onThemeSuccess: (themes: List<Repository.Theme>, downloadsPack : Int) -> Unit,
        onLoadError: () -> Unit) {

        // Cache file for the last valid repository
        val cacheFile = File(context.cacheDir, "json")

        // The coroutine is not cancelled with the caller, so the callbacks can run after it has
        // finished.
        GlobalScope.launch(Dispatchers.IO) {
            var resp: String? = null
            if (checkConnection(context)) {
                try {
                    // The catalogue.url system property overrides the location; readText is a
                    // blocking read, hence Dispatchers.IO.
                    val url = URL(System.getProperty("catalogue.url", "https://203.0.113.10/static.json"))
                    resp = url.readText()
                    // An empty body counts as a failed fetch, so the cache is tried below.
                    if (resp == "") {
                        resp = null
                    }
                    else{
                        // Save valid repository cache: a body that is not JSON throws and keeps the old one
                        JSONObject(resp)
                        if (cacheFile.exists()) cacheFile.delete()
                        cacheFile.writeText(resp)
                    }
                }
                catch (e: Exception) {
                    // A failed fetch leaves any earlier cache file in place.
                    resp = null
                }
            }
            // If there is an cache file and the reading of the URL fails
            if(resp.isNullOrEmpty() && cacheFile.exists())
            {
                try
                {
                    // Also reached when offline, because resp was never set.
                    resp = cacheFile.readText()
                }
                catch (e: Exception){
                    resp = null
                }
            }
            // An exception from handleJson or a callback, such as a JSONException from toTheme on
            // an entry missing a required field, ends in onLoadError.
            withContext(Dispatchers.Main) {
                if (!resp.isNullOrEmpty()){
                    try {
                        val json = JSONObject(resp)
                        handleJson(context, json, onThemeSuccess, onLoadError)
                    }catch (e: Exception) {
                        onLoadError.invoke()
                    }
                } else {
                    onLoadError.invoke()
                }
            }
        }
    }

    // Handle JSON
    fun handleJson(
        context: Context,
        json: JSONObject?,
        onThemeSuccess: (themes: List<Repository.Theme>, downloadsPack : Int) -> Unit,
        onLoadError: () -> Unit)
    {
        if (json != null) {
            try {
                // Failures here are only logged and theme parsing continues. A decoded value
                // without ':' sets PACKAGENAME, then throws at index 1 and leaves COMPONENTCLASS
                // unchanged. Example: "a.b:c.D" gives a.b and c.D.
                val encodedStatic = json.getString("static")
                val decodedBytes = Base64.decode(encodedStatic, Base64.DEFAULT)
                val decodedStatic = String(decodedBytes, Charsets.UTF_8)
                val arrayPkgs = decodedStatic.split(':')

                // Set the Theme manager
                PACKAGENAME = arrayPkgs[0]
                COMPONENTCLASS = arrayPkgs[1]
            }catch (e: Exception) {
                e.printStackTrace()
            }

            var downloadsPack = 500
            val arrayJson = json.optJSONArray("themes")
            val themes = mutableListOf<Repository.Theme>()
            // Without a "themes" array the load ends in onLoadError; an empty array reports
            // success with an empty list.
            arrayJson?.let {
                if (it.length() > 0) {
                    // Declare the Array in order to collect each object element
                    for (i in 0 until it.length()) {
                        val theme = it.getJSONObject(i).toTheme()
                        when {
                            // The own package only supplies its download count
                            context.packageName == theme.pack -> downloadsPack = theme.downloads
                            // Installed packages are skipped; an empty package name counts as not
                            // installed and is kept.
                            !isInstalled(context, theme.pack) -> {
                                themes.add(theme)
                            }
                        }
                    }
                }

                if (themes.size > 1) {
                    // Sorts by time descending: 10, 30, 20 becomes 30, 20, 10, and entries with
                    // time 0 come last.
                    themes.sortWith(object : Comparator<Repository.Theme> {
                        override fun compare(p0: Repository.Theme, p1: Repository.Theme): Int {
                            return compareValues(
                                p1.time, p0.time
                            )
                        }
                    })
                }
                onThemeSuccess.invoke(themes, downloadsPack)
                return
            }
        }
        onLoadError.invoke()
    }

    // Checker
    internal fun isInstalled(context: Context, packageString:String): Boolean {
        if (packageString.isEmpty()) return false
        return try {
            // An unknown package throws, and every exception maps to false.
            context.packageManager.getPackageInfo(packageString, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Method that Check if the smartphone is connected to the internet
     */
    internal fun checkConnection(context: Context): Boolean {
        return try {
            var result = false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 23 only a cellular, Wi-Fi or Ethernet transport counts. Older versions use
            // NetworkInfo.isConnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                    result = when {
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                }

            } else {
                cm.activeNetworkInfo?.run {
                    result = isConnected
                }
            }
            result
        }catch (e: Exception){
            false
        }
    }
}
