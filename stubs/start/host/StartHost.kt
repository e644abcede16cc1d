// MainActivity's start under Robolectric: `mvn test -Dtest=StartHost -Dfirebase.remoteConfig=FILE`
// launches MainActivity from the manifest with FILE as its Remote Config server, calls the ScreenSize
// plugin through the bridge as the web app does, and leaves the app's log (its analytics events
// among it) on stdout.
package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartHost {
    @Test
    fun start() {
        Host.launch()
        val call = Host.call("ScreenSize", "screenSize")
        println("ScreenSize.screenSize resolved ${call.result}")
    }
}
