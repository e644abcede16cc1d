// The game's start under Robolectric: `mvn test -Dtest=StartGame` launches AndroidLauncher from the
// manifest, plays frames until the main screen is built and leaves the app's log on stdout.
package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartGame {
    @Test
    fun start() {
        Game.launch()
        repeat(10) { Game.frame() }
        println("Main screen built: ${Game.stage.actors.size} actors on the stage")
    }
}
