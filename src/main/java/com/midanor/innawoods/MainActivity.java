/*
 * Hosts the Capacitor web app in landscape with system bars hidden, and starts ads once consent
 * allows it. onCreate registers the native plugins, builds the bridge, switches to a live-update
 * bundle when one is returned, sets up the window, then asks the consent manager to gather
 * consent. The ads SDK is started either from the consent callback or from the check at the end of
 * onCreate, and an atomic flag lets only the first of these run. When the SDK is ready, each
 * adapter's state is logged and AdsManager loads the first interstitial.
 */
package com.midanor.innawoods;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.ads.metadata.MetaData;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    private final static String TAG = "MainActivity";
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Guards initializeMobileAdsSdk, which both the consent callback and the end of onCreate may
     * reach.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    public MainActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base context is attached by now; in the constructor it is not yet.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        registerPlugin(com.midanor.innawoods.ScreenSizePlugin.class);
        registerPlugin(com.midanor.innawoods.AdsPlugin.class);
        registerPlugin(com.midanor.innawoods.FirebasePlugin.class);
        registerPlugin(com.midanor.innawoods.UpdateManagerPlugin.class);
        // Plugins are registered before super.onCreate because BridgeActivity builds the bridge
        // there from the registered list. getBridge is usable only after this call.
        super.onCreate(savedInstanceState);

        // Serve the active live-update bundle, if any, in place of the web content the app ships.
        File bundlePath = UpdateManagerPlugin.Companion.prepareBundleOnStart(this);
        if (bundlePath != null) {
            getBridge().setServerBasePath(bundlePath.getAbsolutePath());
        }

        final WindowInsetsControllerCompat windowInsetsController =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Configure the behavior of the hidden system bars
        windowInsetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        // Enable edge to edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Set to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Always hide the status bar; show the nav bar only while the keyboard is visible
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            // Hide the status bar
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            // The listener runs on every insets change, so the status bar is hidden again each
            // time and the navigation bar follows the keyboard.
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
            } else {
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
            }
            // Passing the insets on keeps the default handling for child views.
            return ViewCompat.onApplyWindowInsets(v, insets);
        });

        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // A consent error is logged but does not stop the flow: consent_status is still logged,
        // and ads still start if the manager allows requests.
        googleMobileAdsConsentManager.gatherConsent(MainActivity.this, consentError -> {
            if(consentError != null){
                Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                // Log consent error to firebase analytics
                Bundle bundle = new Bundle();
                bundle.putInt("code", consentError.getErrorCode());
                bundle.putString("message", consentError.getMessage());
                firebaseAnalytics.logEvent("consent_error", bundle);

            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("canRequestAds", googleMobileAdsConsentManager.canRequestAds());
            bundle.putInt("consentStatus", googleMobileAdsConsentManager.getConsentStatus());
            firebaseAnalytics.logEvent("consent_status", bundle);

            // Unity Ads gets consent through two MetaData entries, each committed on its own,
            // before the Google SDK and its adapters start.
            if (googleMobileAdsConsentManager.canRequestAds()) {
                // Grant Unity Ads consent
                MetaData unityMetaData = new MetaData(this);
                unityMetaData.set("gdpr.consent", true);
                unityMetaData.commit();
                MetaData unityMetaDataPrivacy = new MetaData(this);
                unityMetaDataPrivacy.set("privacy.consent", true);
                unityMetaDataPrivacy.commit();
                initializeMobileAdsSdk();
            }
        });

        // Attempt to load ads using consent obtained in the previous session.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();

        }



    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value, so only the first caller sees false and goes on; later
        // calls return at once.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {
            Bundle bundle = new Bundle();
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                // Use the last segment of the adapter class name as the key
                String adapterName = entry.getKey();
                String[] parts = adapterName.split("\\.");
                // Keys are cut to the part after the last dot, so a.b.UnityAdapter becomes
                // UnityAdapter. When two adapters share a last part, only the later one stays in
                // the bundle.
                adapterName = parts[parts.length - 1];
                String description = entry.getValue().getInitializationState().toString();
                bundle.putString(adapterName, description);
            }
            firebaseAnalytics.logEvent("ads_initialized", bundle);
            // The first interstitial load starts only after the SDK reports initialization, with
            // this activity as its context.
            AdsManager.instance.loadAd(this);
        });
    }
}
