// Stand-in for the Android device and the web app's JavaScript around MainActivity, the native
// start of the web app, under Robolectric: it launches the activity as the launcher does (each
// launch a new process of the app), and calls the plugins through the Capacitor bridge by name, as
// the web app's JavaScript does.
package host

import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.midanor.innawoods.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs

object Host {
    lateinit var controller: ActivityController<MainActivity>
    val bridge get() = controller.get().bridge!!

    /** Starts MainActivity from the launcher in a new process of the app; with restart, the app's
     *  Application starts again too (the first start's came with the test). */
    fun launch(restart: Boolean = false): MainActivity {
        newProcess()
        if (restart) RuntimeEnvironment.getApplication().onCreate()
        controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent(MainActivity::class.java)).setup()
        // The device's storage is this machine's disk, in blocks of 4 KiB.
        val data = controller.get().filesDir
        ShadowStatFs.registerStats(data, (data.totalSpace / 4096).toInt(), (data.freeSpace / 4096).toInt(), (data.usableSpace / 4096).toInt())
        idle()
        return controller.get()
    }

    /** A new process starts with none of the app's singletons. */
    private fun newProcess() {
        for (name in listOf("GoogleMobileAdsConsentManager", "UpdateManagerStorage", "UpdateManagerFileManager")) {
            Class.forName("com.midanor.innawoods.$name").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val ads = Class.forName("com.midanor.innawoods.AdsManager")
        val manager = ads.getField("instance").get(null)
        ads.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.set(manager, null)
        ads.getDeclaredField("hasRetriedLoading").apply { isAccessible = true }.set(manager, java.util.concurrent.atomic.AtomicBoolean())
    }

    /** Runs what the main thread has queued. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The web app's `await Plugins[plugin][method](data)`: the call, once resolved or rejected. */
    fun call(plugin: String, method: String, data: JSObject = JSObject()): PluginCall {
        val call = bridge.call(plugin, method, data, null)
        val deadline = System.currentTimeMillis() + 30_000
        while (!call.isDone) {
            check(System.currentTimeMillis() < deadline) { "$plugin.$method did not settle" }
            idle()
            Thread.sleep(5)
        }
        return call
    }
}
