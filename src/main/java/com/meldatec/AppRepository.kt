package com.meldatec

import android.content.res.Resources

import org.json.JSONObject

fun JSONObject.toTheme(): Repository.Theme {
    val name = this.getString("name")
    val tPack = this.getString("packageName")
    val url = this.getString("urlThumb")
    val down = this.optInt("downloads", 500)
    val time = this.optLong("time", 0)
    return Repository.Theme(name, tPack, url, down, time)
}

fun Int.toPx(): Int {
    val mDensity = Resources.getSystem().displayMetrics.density
    return (this * mDensity).toInt()
}
