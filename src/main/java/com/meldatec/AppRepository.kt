/*
 * Maps one catalogue JSON entry to a Repository.Theme and scales a dp count to pixels with the
 * system display density.
 */
package com.meldatec

import android.content.res.Resources

import org.json.JSONObject

fun JSONObject.toTheme(): Repository.Theme {
    val name = this.getString("name")
    val pack = this.getString("packageName")
    val url = this.getString("urlThumb")
    // Absent downloads default to 500 and absent time to 0.
    val downloads = this.optInt("downloads", 500)
    val time = this.optLong("time", 0)
    return Repository.Theme(name, pack, url, downloads, time)
}

fun Int.toPx(): Int {
    val density = Resources.getSystem().displayMetrics.density
    // toInt truncates, so 3 at density 2.75 gives 8.
    return (this * density).toInt()
}
