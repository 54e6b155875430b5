// Stand-in for Google Mobile Ads' AdRequest (an ad service, not served): carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * This Builder takes no options, unlike the library's, which can add keywords and other
     * settings.
     */
    class Builder {
        fun build() = AdRequest()
    }
}
