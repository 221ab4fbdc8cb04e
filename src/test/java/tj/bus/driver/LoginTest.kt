/*
 * Tests invite-code login: a known code stores a token that survives recreation, repeated wrong
 * codes end in throttling, and an unreachable server shows the no-network error.
 */
package tj.bus.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import tj.bus.driver.data.prefs.SessionStore

class LoginTest : AppTest() {
    @Test
    fun knownCodeLogsInAndTheTokenIsReadBackAfterRecreate() {
        enterCode("123456")
        waitForText(text(R.string.battery_title))
        // The stub counts the tokens it has issued, so one means a single successful login call.
        assertEquals(1, stubState().getInt("tokens"))
        scenario!!.recreate()
        waitForText(text(R.string.battery_title))
        val saved = SessionStore(app).token
        assertNotNull(saved)
        assertEquals(app.container.session.token, saved)
    }

    @Test
    fun wrongCodeThenThrottled() {
        enterCode("000000")
        waitForText(text(R.string.login_error_code))
        // The first wrong code already counted one failure; each later click is awaited until
        // counted, and the attempt after MAX_FAILED_LOGINS failures is throttled.
        for (failed in 2..stubs.DriverApiStub.MAX_FAILED_LOGINS) {
            click(text(R.string.login_button))
            waitUntil { stubState().getInt("failed_logins") == failed }
        }
        click(text(R.string.login_button))
        waitForText(text(R.string.login_error_throttled))
    }

    @Test
    fun stubDownShowsNoNetwork() {
        stopStub()
        enterCode("123456")
        waitForText(text(R.string.error_no_network))
    }
}
