package tj.bus.driver

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.BindException
import java.net.URI
import java.nio.file.Paths
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DriverApiStub

/**
 * The app's start, with Robolectric as the Android host: the real App from the manifest, then
 * MainActivity, against the driver API's stand-in on 127.0.0.1 (started here unless one runs).
 * Saves what the screen shows to target/start.png and prints its text. Run by the README's start command.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val stub = try {
            DriverApiStub(URI(BuildConfig.API_URL).port, Paths.get("stubs/data")).start()
        } catch (_: BindException) {
            null
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            Host.runServices(app)
            compose.waitForIdle()
            File("target/start.png").outputStream().use { out ->
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println(compose.onRoot().printToString())
        }
        stub?.stop()
        Host.reset(app)
    }
}
