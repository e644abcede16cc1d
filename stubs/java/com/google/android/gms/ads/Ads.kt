// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the members this app
// calls. No ad is fetched: loads and shows run their callbacks on the main thread, as the SDK's do.
// A banner always loads; an interstitial loads for an ad unit id of the form
// ca-app-pub-<16 digits>/<10 digits> and fails for any other; an interstitial shows once.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal const val TAG = "Ads"
internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

open class AdError(val code: Int, val message: String, val domain: String = "com.google.android.gms.ads") {
    override fun toString() = "{ Code: $code, Message: $message, Domain: $domain }"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = ArrayList<String>()
        fun addTestDevice(deviceId: String) = apply { testDevices += deviceId }
        fun build() = AdRequest(testDevices)
    }

    companion object {
        const val DEVICE_ID_EMULATOR = "emulator"
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
}

/** A banner: a View a layout can hold. */
class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Log.i(TAG, "Banner load requested")
        mainHandler.post { adListener?.onAdLoaded() }
    }

    fun pause() = Log.i(TAG, "Banner paused")

    fun resume() = Log.i(TAG, "Banner resumed")

    fun destroy() {
        adListener = null
        Log.i(TAG, "Banner destroyed")
    }
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed(error: AdError?)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val status = InitializationStatus(mapOf("com.google.android.gms.ads.MobileAds" to AdapterStatus(AdapterStatus.State.READY)))
        mainHandler.post { listener.onInitializationComplete(status) }
    }

    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        Log.i(TAG, "Ad inspector opened")
        mainHandler.post { listener.onAdInspectorClosed(null) }
    }
}
