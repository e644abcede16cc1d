// Stand-in for the renderer and the display (no GPU or screen here). GL20 and GL10 are answered by
// a proxy: names are handed out, shaders compile and programs link, glClear paints the frame buffer
// with the clear colour and glReadPixels reads it back; every other call draws nothing. GlDisplay
// plays Android's GL thread for a libGDX app: surface created, surface changed (w, h), frames.
package gldisplay

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.GL20
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.opengles.GL10

object GlDisplay {
    private val names = AtomicInteger()
    private var clearColour = 0
    private var frameBuffer = 0

    private val proxy = Proxy.newProxyInstance(GlDisplay::class.java.classLoader, arrayOf(GL20::class.java, GL10::class.java)) { _, method, args ->
        when (method.name) {
            "glGenTexture", "glGenBuffer", "glGenFramebuffer", "glGenRenderbuffer", "glCreateShader", "glCreateProgram" -> names.incrementAndGet()
            "glGetShaderiv", "glGetProgramiv" -> {
                (args[2] as IntBuffer).put(0, if (args[1] == GL20.GL_ACTIVE_UNIFORMS || args[1] == GL20.GL_ACTIVE_ATTRIBUTES) 0 else 1)
                null
            }
            "glGetIntegerv" -> {
                (args[1] as IntBuffer).put(0, if (args[0] == GL20.GL_MAX_TEXTURE_SIZE) 4096 else 0)
                null
            }
            "glCheckFramebufferStatus" -> GL20.GL_FRAMEBUFFER_COMPLETE
            "glGetString" -> if (args[0] == GL20.GL_VERSION) "OpenGL ES 2.0 stand-in" else "stand-in"
            "glClearColor" -> {
                val c = args.map { ((it as Float) * 255).toInt().coerceIn(0, 255) }
                clearColour = (c[0] shl 24) or (c[1] shl 16) or (c[2] shl 8) or c[3]
                null
            }
            "glClear" -> {
                if ((args[0] as Int) and GL20.GL_COLOR_BUFFER_BIT != 0) frameBuffer = clearColour
                null
            }
            "glReadPixels" -> {
                val pixels = args[6] as ByteBuffer
                val count = (args[2] as Int) * (args[3] as Int)
                for (i in 0 until count * 4) pixels.put(i, (frameBuffer shr (24 - 8 * (i % 4))).toByte())
                null
            }
            else -> when (method.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                Float::class.javaPrimitiveType -> 0f
                String::class.java -> ""
                else -> null
            }
        }
    }
    val gl20 = proxy as GL20
    val gl10 = proxy as GL10

    private val graphics get() = Gdx.graphics as AndroidGraphics

    /** The surface is created and gets its size: the app is created and resized. */
    fun start(width: Int, height: Int) {
        graphics.onSurfaceCreated(gl10, null)
        graphics.setGL20(gl20)
        graphics.onSurfaceChanged(gl10, width, height)
    }

    /** One frame: queued input, then render. */
    fun frame() = graphics.onDrawFrame(gl10)

    /** Runs action while frames keep coming on another thread, as Android's GL thread does while the
     *  activity pauses or is destroyed. */
    fun <T> framesMeanwhile(action: () -> T): T {
        val done = AtomicBoolean()
        val glThread = Thread {
            while (!done.get()) {
                frame()
                Thread.sleep(5)
            }
        }
        glThread.start()
        try {
            return action()
        } finally {
            done.set(true)
            glThread.join()
        }
    }
}
