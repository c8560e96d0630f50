// Stand-in for the ad SDK's splash settings: the layout that the app asks for.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { USER_DEFINED }

    var screen = 0

    fun setCustomScreen(layout: Int) {
        screen = layout
    }

    /** The stand-in's splash is always the given layout, so the theme changes nothing. */
    fun setTheme(theme: Theme) {}

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
