// Stand-in for the ad SDK's ad request preferences; the app sets none.
package com.startapp.sdk.adsbase.model

class AdPreferences
