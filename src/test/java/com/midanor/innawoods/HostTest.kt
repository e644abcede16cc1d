/*
 * Starts the app's native host under Robolectric and checks Remote Config, window setup, consent,
 * ads and named plugin calls. Results are read mostly from Firebase Analytics log lines and from
 * shared preferences. System properties in the settings list steer consent, consent update
 * failure, where Remote Config values are read from, and offline installation ids. They are
 * cleared after each test. Host.launch starts the activity, and restart = true starts it again, so
 * tests can check what carries across launches.
 */
package com.midanor.innawoods

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.ump.FormError
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The web app's native start: MainActivity, its consent and ads, and its plugins called by name. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    /**
     * Any test may set these properties, so clearing them all after each test keeps one test's
     * setting out of the next.
     */
    private val settings = listOf("ump.consentRequired", "ump.updateFails", "firebase.remoteConfig", "firebase.offline")

    @After
    fun clearSettings() = settings.forEach { System.clearProperty(it) }

    /**
     * Returns each event's payload text, for example "{canRequestAds=true, consentStatus=1}", in
     * logging order.
     */
    private fun events(name: String) = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        .filter { it.startsWith("Logging event: $name ") }.map { it.removePrefix("Logging event: $name ") }

    /** A Remote Config server with these values, fetched and activated by two app starts. */
    private fun remoteConfig(values: String) {
        val server = File(RuntimeEnvironment.getApplication().cacheDir, "remote-config.json").apply { writeText(values) }
        System.setProperty("firebase.remoteConfig", server.path)
        // Two starts are needed because a fetched value only becomes active at the following
        // start, as the next test shows.
        repeat(2) { RuntimeEnvironment.getApplication().onCreate() }
    }

    @Test
    fun remoteConfigFetchesOncePerHourAndActivatesAtTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val server = File(app.cacheDir, "remote-config.json").apply { writeText("{\"interstitial_ad_unit\":\"first\"}") }
        System.setProperty("firebase.remoteConfig", server.path)
        app.onCreate()
        val config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
        // After the first start the value is fetched but not active, so it reads as empty.
        assertEquals("", config.getString("interstitial_ad_unit"))
        server.writeText("{\"interstitial_ad_unit\":\"second\"}")
        app.onCreate()
        // The second start activates "first". The "second" written between starts is not fetched,
        // because it falls within the hour.
        assertEquals("first", config.getString("interstitial_ad_unit"))
        app.onCreate()
        assertEquals("first", config.getString("interstitial_ad_unit"))
        // A key that was never set reads as false.
        assertFalse(config.getBoolean("interstitial_ads_enabled"))
    }

    @Test
    fun windowIsLandscapeEdgeToEdgeWithTheNavBarOnlyForTheKeyboard() {
        val activity = Host.launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertFalse(activity.window.decorFitsSystemWindows())
        val controller = activity.window.insetsController!!
        // Dispatches insets with the keyboard shown or hidden, then returns the system bar types
        // the window asks to keep visible.
        fun keyboard(shown: Boolean): Int {
            val insets = WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), shown).build()
            ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
            return controller.requestedVisibleTypes
        }
        assertEquals(0, keyboard(true) and WindowInsets.Type.statusBars())
        assertTrue(keyboard(true) and WindowInsets.Type.navigationBars() != 0)
        // The status bar is never requested; the navigation bar is requested only while the
        // keyboard is shown.
        assertEquals(0, keyboard(false) and WindowInsets.Type.navigationBars())
    }

    @Test
    fun consentGatheredThenUnityConsentAndAdsStartOnce() {
        val activity = Host.launch()
        assertEquals(listOf("{canRequestAds=true, consentStatus=1}"), events("consent_status"))
        val unity = activity.getSharedPreferences("unityads", Context.MODE_PRIVATE)
        // Granted consent is passed on to Unity as "true" for both its gdpr and privacy keys.
        assertEquals(listOf("true", "true"), listOf(unity.getString("gdpr.consent", null), unity.getString("privacy.consent", null)))
        assertEquals(1, events("ads_initialized").size)

        Host.launch(restart = true)
        assertEquals(2, events("ads_initialized").size)
        // A restart repeats both the consent check and the ads start, so each event is logged
        // twice.
        assertEquals(2, events("consent_status").size)
    }

    @Test
    fun consentErrorIsLoggedAndAdsWait() {
        System.setProperty("ump.updateFails", "true")
        val activity = Host.launch()
        // A failed consent update is logged with its code and message; ads are not allowed and
        // never start, and Unity gets no consent.
        assertEquals(listOf("{code=2, message=Error making request.}"), events("consent_error"))
        assertEquals(listOf("{canRequestAds=false, consentStatus=0}"), events("consent_status"))
        assertEquals(0, events("ads_initialized").size)
        assertFalse(activity.getSharedPreferences("unityads", Context.MODE_PRIVATE).contains("gdpr.consent"))
    }

    @Test
    fun requiredConsentIsAskedForThenKeptAcrossLaunches() {
        System.setProperty("ump.consentRequired", "true")
        val activity = Host.launch()
        assertEquals(listOf("{canRequestAds=true, consentStatus=3}"), events("consent_status"))
        System.setProperty("ump.updateFails", "true")
        Host.launch(restart = true)
        // Consent stored by the first launch still allows ads at the restart, even though that
        // update fails.
        assertEquals("{canRequestAds=true, consentStatus=3}", events("consent_status").last())
        assertEquals(2, events("ads_initialized").size)
        assertTrue(activity.getSharedPreferences("unityads", Context.MODE_PRIVATE).contains("gdpr.consent"))
    }

    @Test
    fun adsStartThenTheInterstitialLoadsShowsOnceAndIsDropped() {
        remoteConfig("{\"interstitial_ad_unit\":\"ca-app-pub-1234567890123456/1234567890\",\"interstitial_ads_enabled\":true}")
        Host.launch()
        assertEquals(listOf("{MobileAds=READY}"), events("ads_initialized"))
        assertEquals(1, events("ad_loaded").size)
        // The first call shows the loaded interstitial.
        Host.call("Ads", "showInterstitialAd")
        Host.idle()
        assertEquals(1, events("ad_show").size)
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.startsWith("Interstitial ca-app-pub-1234567890123456/1234567890 shown") })
        Host.call("Ads", "showInterstitialAd")
        // A second call is not shown; the reason is logged as an ad_no_show event.
        assertEquals(listOf("{ad=true, enabled=true}"), events("ad_no_show"))
    }

    @Test
    fun interstitialWithTheFallbackUnitIsNotShownWhenDisabled() {
        Host.launch()
        assertTrue(ShadowLog.getLogsForTag("AdsManager").any { it.msg == "onAdLoaded" })
        Host.call("Ads", "showInterstitialAd")
        // Without Remote Config the fallback unit still loads, but the enabled flag defaults to
        // false, so nothing is shown.
        assertEquals(listOf("{ad=false, enabled=false}"), events("ad_no_show"))
    }

    @Test
    fun aShowFailureDropsTheAd() {
        remoteConfig("{\"interstitial_ads_enabled\":true}")
        val activity = Host.launch()
        activity.finish()
        Host.call("Ads", "showInterstitialAd")
        Host.idle()
        // Once the activity has finished, the show fails with the foreground error, and the next
        // call is not shown.
        assertEquals(listOf("{error=The activity is not in the foreground.}"), events("ad_failed_to_show"))
        Host.call("Ads", "showInterstitialAd")
        assertEquals(listOf("{ad=true, enabled=true}"), events("ad_no_show"))
    }

    @Test
    fun aFailedLoadIsRetriedOnceAfterFiveSeconds() {
        remoteConfig("{\"interstitial_ad_unit\":\"not-a-unit\"}")
        Host.launch()
        assertEquals(listOf("{error=Invalid ad unit ID: not-a-unit}"), events("ad_failed_to_load"))
        Thread.sleep(4000)
        Host.idle()
        // Four seconds after the failure there is still no retry.
        assertEquals(1, events("ad_failed_to_load").size)
        Thread.sleep(1500)
        Host.idle()
        // After 5.5 seconds the single retry has run and failed again.
        assertEquals(2, events("ad_failed_to_load").size)
        Thread.sleep(5500)
        Host.idle()
        // At 11 seconds there is no further retry: only one retry follows a failed load.
        assertEquals(2, events("ad_failed_to_load").size)
    }

    @Test
    fun adInspectorOpens() {
        Host.launch()
        // A non-null result means the plugin call resolved.
        assertNotNull(Host.call("Ads", "showAdInspector").result)
        Host.idle()
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "Ad inspector opened" })
    }

    @Test
    fun installationIdIsMadeOnceOrRejectedOffline() {
        Host.launch()
        System.setProperty("firebase.offline", "true")
        // Offline, with no id fetched yet, the call is rejected.
        assertEquals("Failed to get installation id", Host.call("Firebase", "getInstallationId").error)
        System.clearProperty("firebase.offline")
        val id = Host.call("Firebase", "getInstallationId").result!!.getString("id")
        System.setProperty("firebase.offline", "true")
        // Once fetched online, the same id comes back offline.
        assertEquals(id, Host.call("Firebase", "getInstallationId").result!!.getString("id"))
    }

    @Test
    fun screenSizeInDp() {
        Host.launch()
        val metrics = Resources.getSystem().displayMetrics
        val size = Host.call("ScreenSize", "screenSize").result!!
        // Each side is pixels divided by density; for example 1080 px at density 2.0 gives 540 dp.
        assertEquals(metrics.widthPixels / metrics.density, size.getDouble("width").toFloat(), 0.01f)
        assertEquals(metrics.heightPixels / metrics.density, size.getDouble("height").toFloat(), 0.01f)
    }

    @Test
    fun privacyOptionsFormOnlyWhereRequired() {
        val activity = Host.launch()
        val manager = GoogleMobileAdsConsentManager.getInstance(activity)
        val dismissed = mutableListOf<FormError?>()
        assertFalse(manager.isPrivacyOptionsRequired)
        manager.showPrivacyOptionsForm(activity) { dismissed += it }
        System.setProperty("ump.consentRequired", "true")
        Host.launch(restart = true)
        val required = GoogleMobileAdsConsentManager.getInstance(activity)
        assertTrue(required.isPrivacyOptionsRequired)
        required.showPrivacyOptionsForm(activity) { dismissed += it }
        Host.idle()
        // Where consent is not required the form reports an error. Where it is, the form is
        // dismissed with a null error.
        assertEquals(listOf("Privacy options form is not required.", null), dismissed.map { it?.message })
    }
}
