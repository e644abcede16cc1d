/*
 * Exposes the shared AdsManager to the web layer as the Ads plugin. Each method resolves its call
 * at once, before the inspector or ad appears, because the work is posted to the UI thread.
 */
package com.midanor.innawoods

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Ads")
class AdsPlugin : Plugin() {
    @PluginMethod
    fun showAdInspector(call: PluginCall) {
        val adsManager = AdsManager.instance
        adsManager.showAdInspector(activity)
        call.resolve()
    }

    @PluginMethod
    fun showInterstitialAd(call: PluginCall) {
        val adsManager = AdsManager.instance
        adsManager.showAd(activity)
        call.resolve()
    }
}
