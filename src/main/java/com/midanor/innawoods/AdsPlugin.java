/*
 * Exposes ads methods to the web layer that forward to the shared AdsManager. They resolve at
 * once, before the UI-thread work runs, so resolving does not mean an ad appeared.
 */
package com.midanor.innawoods;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Ads")
public class AdsPlugin extends Plugin {

    @PluginMethod
    public void showAdInspector(PluginCall call){
        AdsManager.instance.showAdInspector(this.getActivity());
        call.resolve();
    }

    @PluginMethod
    public void showInterstitialAd(PluginCall call){
        AdsManager.instance.showAd(this.getActivity());
        call.resolve();
    }
}
