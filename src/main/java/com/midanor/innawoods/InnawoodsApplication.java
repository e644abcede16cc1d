/*
 * Sets up Remote Config once per process, before any activity reads it.
 */
package com.midanor.innawoods;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class InnawoodsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        config.setConfigSettingsAsync(configSettings);
        // activate applies values fetched earlier, while fetch only downloads, so values fetched
        // now take effect at the next launch. The 3600-second interval lets fetch reuse cached
        // values within an hour.
        config.activate();
        config.fetch();
    }
}
