// Stand-in for the Google Mobile Ads SDK's interstitial ads (an ad service, not rebuilt here):
// see com/google/android/gms/ads/Ads.kt for what it does.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.TAG
import com.google.android.gms.ads.mainHandler

/**
 * Nothing is fetched, unlike the SDK: load only matches the ad unit id's form, and show calls
 * showed, impression and dismissed at once, where the SDK waits until the user closes the ad.
 */
abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var immersiveMode = false
    private var shown = false

    fun setImmersiveMode(immersiveModeEnabled: Boolean) {
        immersiveMode = immersiveModeEnabled
    }

    /** The ad shows once; the user then closes it. */
    fun show(activity: Activity) {
        mainHandler.post {
            val callback = fullScreenContentCallback
            if (shown || activity.isFinishing || activity.isDestroyed) {
                callback?.onAdFailedToShowFullScreenContent(AdError(if (shown) 1 else 3, if (shown) "The ad has already been shown." else "The activity is not in the foreground."))
                return@post
            }
            shown = true
            Log.i(TAG, "Interstitial $adUnitId shown (immersive: $immersiveMode)")
            callback?.onAdShowedFullScreenContent()
            callback?.onAdImpression()
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private val AD_UNIT_ID = Regex("ca-app-pub-\\d{16}/\\d{10}")

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            mainHandler.post {
                if (AD_UNIT_ID.matches(adUnitId)) {
                    callback.onAdLoaded(InterstitialAd(adUnitId))
                } else {
                    callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID: $adUnitId"))
                }
            }
        }
    }
}
