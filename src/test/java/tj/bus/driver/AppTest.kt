package tj.bus.driver

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import java.time.Duration
import java.net.URL
import java.nio.file.Paths
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DriverApiStub

/**
 * Each test starts the app as Android does, against the driver API's stand-in on 127.0.0.1, on a
 * tall phone screen, so that every control is in view.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: App get() = ApplicationProvider.getApplicationContext()
    val port = URI(BuildConfig.API_URL).port
    var stub: DriverApiStub? = null
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startHost() {
        startStub()
        Host.tellNetwork(app)
    }

    @After
    fun stopHost() {
        scenario?.close()
        stopStub()
        stub = null
        Host.reset(app)
    }

    /** Starts the stand-in, or starts it again with what it held. */
    fun startStub(): DriverApiStub =
        (stub ?: DriverApiStub(port, Paths.get("stubs/data"))).start().also { stub = it }

    fun stopStub() {
        stub?.stop()
    }

    /** A stand-in that has forgotten every session and track, as after the server lost them. */
    fun replaceStub() {
        stopStub()
        stub = null
        startStub()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits, as the host keeps running, until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) {
            Host.runServices(app)
            condition()
        }

    fun waitForText(value: String) = waitUntil {
        compose.onAllNodes(hasText(value, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(value: String) {
        waitUntil { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(value).performClick()
    }

    /** Logs in through the login screen, up to the battery screen that follows the first login. */
    fun login(code: String = "123456") {
        enterCode(code)
        waitForText(text(R.string.battery_title))
    }

    /** Starts the app and sends [code] from the login screen. */
    fun enterCode(code: String) {
        launch()
        waitForText(text(R.string.login_title))
        compose.onNodeWithText(text(R.string.login_code_label)).performTextInput(code)
        click(text(R.string.login_button))
    }

    /** Logs in and leaves the battery screen behind. */
    fun loginToMain() {
        login()
        click(text(R.string.battery_done))
        waitForText(text(R.string.status_network))
    }

    /** The activity paused and resumed, as after a trip to the system's settings. */
    fun pauseAndResume() {
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    /** Location and notifications allowed, as the driver would answer the system's prompts. */
    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Logged in, on the main screen, with route 12 and its forward direction chosen. */
    fun readyToStart() {
        grantPermissions()
        loginToMain()
        chooseRoute12()
    }

    fun chooseRoute12() {
        click(text(R.string.route_choose))
        click("№ 12 · Автовокзал — Панчшанбе")
        click("Прямое: Автовокзал → Панчшанбе")
    }

    /** A GPS fix [seconds] after the last one, [metres] north of the start, as the phone's receiver reports it. */
    fun fix(seconds: Long, metres: Double, accuracy: Float = 5f) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.28 + metres / 111_000
            longitude = 69.62
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** What the stand-in holds. */
    fun stubState(): JSONObject = JSONObject(URL("http://127.0.0.1:$port/stub/state").readText())
}
