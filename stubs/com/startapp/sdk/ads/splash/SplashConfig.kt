// Stand-in for the ad SDK's splash settings: the layout and theme that the app asks for.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { USER_DEFINED }

    var screen = 0
    var splashTheme: Theme? = null

    fun setCustomScreen(layout: Int) {
        screen = layout
    }

    fun setTheme(theme: Theme) {
        splashTheme = theme
    }

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
