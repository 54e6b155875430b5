// Stand-in for Google Mobile Ads' AdListener: told when the stand-in ad has loaded.
package com.google.android.gms.ads

abstract class AdListener {
    /**
     * Only onAdLoaded exists here, while the library's AdListener also has callbacks such as
     * onAdFailedToLoad.
     */
    open fun onAdLoaded() {}
}
