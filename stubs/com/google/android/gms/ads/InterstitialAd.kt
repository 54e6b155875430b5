// Stand-in for Google Mobile Ads' InterstitialAd: no network; the load is reported on the main
// thread after loadAd returns, and show() only logs the ad unit it would show.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    /**
     * Logs even when isLoaded is false, where the library shows nothing.
     */
    fun show() {
        Log.i("InterstitialAd", "shown: $adUnitId")
    }
}
