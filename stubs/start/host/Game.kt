// Stand-in for the Android device that runs the game's start, AndroidLauncher, under Robolectric:
// it launches the activity as the launcher does, plays the GL thread (gldisplay.GlDisplay) and
// touches the game view as a finger does, each touch followed by a frame.
package host

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.midanor.innawoods.AndroidLauncher
import gldisplay.GlDisplay
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The intent the launcher starts an activity of the app with. */
fun launcherIntent(activity: Class<*>): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("com.midanor.innawoods", activity.name)

object Game {
    lateinit var controller: ActivityController<AndroidLauncher>
    val view: View get() = (Gdx.graphics as AndroidGraphics).view
    val stage: Stage get() = Gdx.input.inputProcessor as Stage

    /** Starts AndroidLauncher from the launcher and plays frames until the main screen is built. */
    fun launch(): AndroidLauncher = start().also { untilLoaded() }

    /** Starts AndroidLauncher from the launcher; its surface is created with the given size. */
    fun start(width: Int = 1280, height: Int = 720): AndroidLauncher {
        controller = Robolectric.buildActivity(AndroidLauncher::class.java, launcherIntent(AndroidLauncher::class.java)).setup()
        // On a device java.io.tmpdir is the app's cache directory.
        System.setProperty("java.io.tmpdir", controller.get().cacheDir.path)
        GlDisplay.start(width, height)
        return controller.get()
    }

    fun untilLoaded() {
        val deadline = System.currentTimeMillis() + 60_000
        while (Gdx.input.inputProcessor !is Stage) {
            check(System.currentTimeMillis() < deadline) { "The main screen was not built" }
            frame()
            Thread.sleep(2)
        }
    }

    /** One frame of the GL thread, with the main thread's work before and after it. */
    fun frame() {
        shadowOf(Looper.getMainLooper()).idle()
        GlDisplay.frame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Where an actor's point (its centre by default) is on the screen, y down. */
    fun screenPoint(actor: Actor, x: Float = actor.width / 2, y: Float = actor.height / 2): Vector2 =
        stage.stageToScreenCoordinates(actor.localToStageCoordinates(Vector2(x, y)))

    fun touch(action: Int, at: Vector2) {
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(time, time, action, at.x, at.y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        frame()
    }

    fun tap(actor: Actor) {
        val at = screenPoint(actor)
        touch(MotionEvent.ACTION_DOWN, at)
        touch(MotionEvent.ACTION_UP, at)
    }

    /** A finger put down at from, moved by way of via, and lifted at to. */
    fun drag(from: Vector2, to: Vector2, via: Vector2 = Vector2(from.x + 40f, from.y)) {
        touch(MotionEvent.ACTION_DOWN, from)
        touch(MotionEvent.ACTION_MOVE, via)
        touch(MotionEvent.ACTION_MOVE, to)
        touch(MotionEvent.ACTION_UP, to)
    }
}
