package `fun`.norvotor.norvotor4android

import android.graphics.Bitmap
import android.graphics.Canvas
import `fun`.norvotor.norvotor4android.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (README: mvn test -Dtest=Launcher); not part of the test suite. Prints the texts
 * on the screen and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        Host.bindRoomService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = System.currentTimeMillis()
        Host.waitFor { System.currentTimeMillis() - started > 3000 }
        val screen = activity.window.decorView
        println("Screen texts: " + Host.texts(screen))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
