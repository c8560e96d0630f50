/*
 * Hands setup to a Repository, loaded from saved state before super.onCreate runs, and lets it
 * decide whether the back key shows a StartApp ad.
 */
package com.meldatec.leather.gears.themeapp

import android.app.Activity
import android.os.Bundle
import com.meldatec.Repository
import com.startapp.sdk.adsbase.StartAppAd

class Main: Activity() {

    private lateinit var repository: Repository

    override fun onCreate(savedInstanceState: Bundle?) {
        repository = Repository(this).apply {
            onLoad(savedInstanceState)
        }
        super.onCreate(savedInstanceState)
        repository.create()
    }

    override fun onBackPressed() {
        // A true result shows the ad and skips super.onBackPressed, so the activity stays open.
        if(repository.backPressed()){
            StartAppAd.showAd(this)
            return
        }
        super.onBackPressed()
    }
}
