// Stand-in for the ad SDK (an ad service is not rebuilt here): it fetches and shows no ads. The splash
// shows the app's own layout for two seconds; an interstitial is only counted.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.model.AdPreferences

object StartAppSDK {
    /** Nothing to start: the stand-in reaches no ad server. */
    fun init(context: Context, appId: String) {}
}

class StartAppAd {
    companion object {
        var adsShown = 0

        fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig, preferences: AdPreferences, onHide: () -> Unit) {
            if (savedInstanceState != null) return
            val splash = Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen)
            splash.setContentView(config.screen)
            splash.show()
            Handler(Looper.getMainLooper()).postDelayed({
                splash.dismiss()
                onHide()
            }, 2000)
        }

        fun showAd(context: Context) {
            adsShown++
        }
    }
}
