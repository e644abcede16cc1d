/*
 * Sets up Remote Config once per process at startup.
 */
package com.midanor.innawoods

import android.app.Application
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class InnawoodsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // activate applies values fetched earlier, before this launch's fetch starts, so newly
        // fetched values only take effect at a later activation.
        remoteConfig.activate()
        remoteConfig.fetch()
    }
}
