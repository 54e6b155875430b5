// Stand-in for Google Mobile Ads' banner AdView: no network; a plain "Anúncio" box whose load is
// reported to its listener on the main thread after loadAd returns.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    init {
        addView(TextView(context).apply { text = "Anúncio" })
    }

    /**
     * The request is ignored and the load always succeeds. The library's AdView fetches an ad and
     * can report a failure instead.
     */
    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}
