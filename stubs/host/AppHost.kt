// The host for the start command: Android itself is not here, so Robolectric plays the device.
// It starts the stub backend, boots the app from the manifest's launcher activity, lets it settle,
// prints what the screen shows and saves a PNG of the window under target/.
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ru.obterel.android.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.obterel.android.MainActivity
import ru.obterel.android.R
import stubs.backend.StubBackend

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.main) }
        val first = screen()
        // Lets the launch screen show its logo, which it reveals after a short delay.
        while (first?.view?.findViewById<View>(R.id.logoLayout)?.visibility != View.VISIBLE && screen() === first) settle(50)
        show(activity, "target/launch.png")
        val end = System.currentTimeMillis() + 10_000
        while (screen() === first && System.currentTimeMillis() < end) settle(50)
        println("Next screen asked for: " + screen()?.tag)
        // Lets the next screen load what it shows from the backend.
        settle(3000)
        show(activity, "target/screen.png")
    }

    private fun show(activity: MainActivity, path: String) {
        val root = activity.window.decorView
        println("Screen: " + activity.supportFragmentManager.findFragmentById(R.id.main)?.javaClass?.simpleName)
        texts(root).forEach { println("  text: $it") }
        val png = File(path)
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also {
            root.draw(Canvas(it))
            png.outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("Saved " + png.absolutePath)
    }

    private fun settle(millis: Long) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val backend = StubBackend.start(0)
    System.setProperty("obterel.api.url", backend.baseUrl())
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    backend.stop()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
