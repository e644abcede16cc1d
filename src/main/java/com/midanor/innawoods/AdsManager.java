/*
 * Loads one Google Mobile Ads interstitial and shows it on request, logging each outcome to
 * Firebase Analytics. A single shared instance holds the loaded ad in mInterstitialAd. loadAd
 * fills it from the load callback, showAd reads it on the UI thread, and the full-screen callbacks
 * clear it after the ad is dismissed or fails to show. Both the ad unit id and the on/off switch
 * come from Firebase Remote Config and are read on each call.
 */
package com.midanor.innawoods;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AdsManager {
    public static AdsManager instance = new AdsManager();
    private final String TAG = "AdsManager";

    /**
     * Holds at most one ready ad. It is null before the first load completes, after a failed load,
     * and after the ad is dismissed or fails to show.
     */
    private InterstitialAd mInterstitialAd;

    public AdsManager() {
    }

    /**
     * Starts an asynchronous load and returns at once, because the result arrives later on a
     * callback. A successful load replaces any ad already held.
     */
    public void loadAd(Activity context) {
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        AdRequest adRequest = new AdRequest.Builder().build();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String interstitialAdUnit = config.getString("interstitial_ad_unit");
        // When the remote value is empty, a fixed fallback unit id is used instead.
        if(interstitialAdUnit.equals("")){
            interstitialAdUnit = "ca-app-pub-0000000000000000/0000000000";
        }

        InterstitialAd.load(context, interstitialAdUnit, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // Each outcome is its own event: ad_loaded here, and ad_failed_to_load or
                    // ad_failed_to_show with the SDK's error message under the key error.
                    firebaseAnalytics.logEvent("ad_loaded", new Bundle());
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    // The callback is attached before the ad can be shown, so any show of this ad
                    // reports its dismissal or failure back and clears the slot.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d(TAG, "Ad was clicked.");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            // Set the ad reference to null so you don't show the ad a second time.
                            Log.d(TAG, "Ad dismissed fullscreen content.");
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            Log.e(TAG, "Ad failed to show fullscreen content.");
                            // Set the ad reference to null so you don't show the ad a second time.
                            mInterstitialAd = null;

                            // Log event
                            Bundle bundle = new Bundle();
                            bundle.putString("error", adError.getMessage());
                            firebaseAnalytics.logEvent("ad_failed_to_show", bundle);
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d(TAG, "Ad recorded an impression.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d(TAG, "Ad showed fullscreen content.");
                        }
                    });
                    Log.i(TAG, "onAdLoaded");
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    Log.d(TAG, loadAdError.toString());
                    // A failed load also drops any ad held from before, so showAd logs ad_no_show
                    // until a later load succeeds.
                    mInterstitialAd = null;

                    // Log Event
                    Bundle bundle = new Bundle();
                    bundle.putString("error", loadAdError.getMessage());
                    firebaseAnalytics.logEvent("ad_failed_to_load", bundle);
                }
        });
    }

    /**
     * Posts to the UI thread because Capacitor plugin calls can arrive off it. The listener logs
     * when the inspector closes and adds the message only when the SDK hands back an error.
     */
    public void showAdInspector(Activity activity){
        // runOnUiThread
        activity.runOnUiThread(() -> {
            MobileAds.openAdInspector(activity, error_ -> {
                Log.e(TAG, "Ad Inspector closed with error");
                if(error_ != null){
                    Log.e(TAG, error_.getMessage());
                }
            });
        });
    }

    public void showAd(Activity context){
        // runOnUiThread
        context.runOnUiThread(() -> {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            // An ad is shown only when one is loaded and interstitial_ads_enabled is true. show
            // does not clear the reference; the dismiss or failure callback does.
            if (mInterstitialAd != null && adsEnabled()) {
                firebaseAnalytics.logEvent("ad_show", null);
                mInterstitialAd.show(context);
            } else {
                Bundle bundle = new Bundle();
                // In ad_no_show, ad is true when no ad is loaded and enabled is the remote flag.
                // For example, a loaded ad with ads switched off logs ad false and enabled false.
                bundle.putBoolean("ad", mInterstitialAd == null);
                bundle.putBoolean("enabled", adsEnabled());
                firebaseAnalytics.logEvent("ad_no_show", bundle);
            }
        });
    }

    /**
     * Reads the flag on every call, so a newly activated value takes effect without reloading. A
     * key with no value reads as false.
     */
    private boolean adsEnabled(){
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean enabled = config.getBoolean("interstitial_ads_enabled");
        Log.d(TAG, "Ads enabled: " + enabled);
        return enabled;
    }

}
