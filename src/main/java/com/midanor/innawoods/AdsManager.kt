/*
 * Loads and shows one interstitial ad at a time, gated by Remote Config and reported to Firebase
 * Analytics. loadAd requests an ad and stores it in mInterstitialAd. The full-screen callbacks
 * clear that field after the ad is dismissed or fails to show, and a failed load schedules one
 * delayed retry. showAd runs on the UI thread and shows the stored ad only when one is held and
 * the Remote Config flag is on; otherwise it logs why. The companion instance gives the plugins a
 * single shared state.
 */
package com.midanor.innawoods

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.atomic.AtomicBoolean

class AdsManager {
    private val TAG = "AdsManager"
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * This value is read from Remote Config on every access rather than cached, so a newly
     * activated value applies at the next showAd. Each read also writes a log line.
     */
    private val adsEnabled: Boolean
        get() {
            val enabled = FirebaseRemoteConfig.getInstance().getBoolean("interstitial_ads_enabled")
            Log.d(TAG, "Ads enabled: $enabled")
            return enabled
        }

    /**
     * The first failed load sets this flag and nothing resets it, so this instance schedules at
     * most one retry in its lifetime.
     */
    private val hasRetriedLoading = AtomicBoolean(false)

    fun loadAd(activity: Activity) {
        val analytics = FirebaseAnalytics.getInstance(activity)
        val adRequest = AdRequest.Builder().build()
        // The unit id comes from Remote Config; when that value is empty, the fixed fallback id
        // below is passed instead.
        val adUnitId = FirebaseRemoteConfig.getInstance().getString("interstitial_ad_unit")
        InterstitialAd.load(
            activity,
            if (adUnitId == "") "ca-app-pub-0000000000000000/0000000000" else adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    analytics.logEvent("ad_loaded", Bundle())
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd
                    mInterstitialAd?.setImmersiveMode(true)
                    // Clearing mInterstitialAd on dismissal or show failure stops a used ad from
                    // being shown twice. Nothing here reloads, so showAd skips until loadAd runs
                    // again.
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdClicked() {
                            Log.d(TAG, "Ad was clicked.")
                        }

                        override fun onAdDismissedFullScreenContent() {
                            Log.d(TAG, "Ad dismissed fullscreen content.")
                            mInterstitialAd = null
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Log.e(TAG, "Ad failed to show fullscreen content.")
                            mInterstitialAd = null
                            val bundle = Bundle()
                            bundle.putString("error", adError.message)
                            analytics.logEvent("ad_failed_to_show", bundle)
                        }

                        override fun onAdImpression() {
                            Log.d(TAG, "Ad recorded an impression.")
                        }

                        override fun onAdShowedFullScreenContent() {
                            Log.d(TAG, "Ad showed fullscreen content.")
                        }
                    }
                    Log.i(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, loadAdError.toString())
                    mInterstitialAd = null
                    val bundle = Bundle()
                    bundle.putString("error", loadAdError.message)
                    analytics.logEvent("ad_failed_to_load", bundle)
                    // getAndSet makes the check and the flag update a single atomic step.
                    if (!hasRetriedLoading.getAndSet(true)) {
                        // The 5000 ms wait runs on a background thread so the main thread stays
                        // free, and the reload is then posted back to the main looper. An
                        // interrupted sleep only makes the retry come sooner.
                        Thread {
                            try {
                                Thread.sleep(5000)
                            } catch (e: InterruptedException) {
                            }
                            Handler(
                                Looper.getMainLooper()
                            ).post { loadAd(activity) }
                        }.start()
                    }
                }
            })
    }

    fun showAdInspector(activity: Activity) {
        activity.runOnUiThread {
            // Open the ad inspector
            MobileAds.openAdInspector(
                activity
            ) { error ->
                // Error will be non-null if ad inspector closed due to an error.
                Log.e(TAG, "Ad Inspector closed with error")
                if (error != null) {
                    Log.e(TAG, error.message)
                }
            }
        }
    }

    fun showAd(activity: Activity) {
        activity.runOnUiThread {
            val analytics = FirebaseAnalytics.getInstance(activity)
            // Both skip cases log ad_no_show with flags showing which condition held; for example,
            // ad=true and enabled=false means nothing was loaded and the flag is off.
            if (mInterstitialAd == null || !adsEnabled) {
                val bundle = Bundle()
                bundle.putBoolean("ad", mInterstitialAd == null)
                bundle.putBoolean("enabled", adsEnabled)
                analytics.logEvent("ad_no_show", bundle)
                return@runOnUiThread
            }
            analytics.logEvent("ad_show", null)
            mInterstitialAd?.show(activity)
        }
    }

    companion object {
        @JvmField
        val instance = AdsManager()
    }
}
