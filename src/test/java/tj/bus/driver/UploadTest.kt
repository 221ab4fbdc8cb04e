/*
 * Tests sending recorded trips to the server. A finished trip's points and finish arrive, points
 * wait while the server is down and go out on reconnect, a track the server no longer has is
 * dropped locally, a refused token leads back to login, and a long point list is split into
 * requests the server accepts. Host.setNetwork drives the network callbacks that let queued work
 * run.
 */
package tj.bus.driver

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import tj.bus.driver.data.api.ApiClient
import tj.bus.driver.data.api.ApiContract
import tj.bus.driver.data.db.PointEntity
import tj.bus.driver.data.db.TrackEntity
import androidx.work.WorkManager
import tj.bus.driver.tracking.TrackingState

class UploadTest : AppTest() {
    private val dao get() = app.container.db.trackDao()

    /** Records a trip of [points] accepted fixes and finishes it from the main screen. */
    private fun recordAndFinish(points: Int, beforeFinish: () -> Unit = {}) {
        readyToStart()
        click(text(R.string.button_start))
        waitUntil { TrackingState.status.value.recording }
        // The second argument grows by 50 per fix, so successive fixes differ; the wait below
        // expects all of them to be pending.
        repeat(points) { fix(3, it * 50.0) }
        waitUntil { runBlocking { dao.observePendingAll().first() } == points }
        // This runs before finishing, so a test can stop the server while every point is still
        // pending.
        beforeFinish()
        click(text(R.string.button_finish))
        click(text(R.string.dialog_stop_yes))
        waitUntil { !TrackingState.status.value.recording }
    }

    /**
     * The first track in the stub's state, or null while it holds none.
     */
    private fun stubTrack() = stubState().getJSONArray("tracks").optJSONObject(0)

    @Test
    fun finishedTripReachesTheStandInWithAllItsPoints() {
        recordAndFinish(3)
        // Waits for all three points and a finish time on the server, then for the local track to
        // mark its finish as sent, with every point counted as sent.
        waitUntil { stubTrack()?.let { it.getInt("points") == 3 && !it.isNull("finished_at") } == true }
        assertEquals("12", stubTrack()!!.get("route_id").toString())
        waitUntil { runBlocking { dao.observeLatestTrack().first() }!!.finishSynced }
        val counts = runBlocking { dao.observeCounts(dao.observeLatestTrack().first()!!.id).first() }
        assertEquals(counts.total, counts.sent)
    }

    @Test
    fun pointsWaitWhileTheStandInIsDownAndGoOutOnReconnect() {
        recordAndFinish(2) { stopStub() }
        val work = WorkManager.getInstance(app)
        // A sync-now attempt must have run and failed against the stopped server, leaving both
        // points pending, before the network is dropped.
        waitUntil { work.getWorkInfosForUniqueWork("sync-now").get().single().runAttemptCount > 0 }
        assertEquals(2, runBlocking { dao.observePendingAll().first() })
        // setNetwork clears Host's record of told callbacks, so going down and then up makes every
        // callback hear the network as available again.
        Host.setNetwork(app, false)
        waitForText(text(R.string.network_offline))
        // The stand-in is back, with the session that the app holds, and so is the network.
        startStub()
        Host.setNetwork(app, true)
        waitForText(text(R.string.network_online))
        waitUntil { runBlocking { dao.observePendingAll().first() } == 0 }
        assertEquals(2, stubTrack()!!.getInt("points"))
    }

    @Test
    fun aTrackThatTheServerLostIsDroppedOnce404() {
        recordAndFinish(2) { stopStub() }
        val track = runBlocking { dao.observeLatestTrack().first() }!!
        // The restarted stub holds no track 999 and answers 404 for an unknown track id.
        runBlocking { dao.setServerId(track.id, "999") }
        startStub()
        Host.setNetwork(app, true)
        // The local track is deleted once, and no track was created on the server for it.
        waitUntil { runBlocking { dao.track(track.id) } == null }
        assertEquals(0, stubState().getJSONArray("tracks").length())
    }

    @Test
    fun aRevokedTokenReturnsToLogin() {
        recordAndFinish(1) { stopStub() }
        replaceStub()
        Host.setNetwork(app, true)
        waitForText(text(R.string.login_title))
        assertEquals(null, app.container.session.token)
    }

    @Test
    fun aLongTrackGoesOutInRequestsThatTheServerTakes() = runBlocking {
        var token: String? = null
        // The token lambda reads the local var, so calls made after login send the token it
        // returned.
        val api = ApiClient(BuildConfig.API_URL) { token }
        token = api.login("123456").token
        val track = TrackEntity(clientTrackId = "t1", routeId = "12", routeLabel = "", directionId = "forward", directionLabel = "", startedAt = 1_000)
        val id = api.startTrack(track)
        // Starting the same client track id again answers with the same server id.
        assertEquals(id, api.startTrack(track))
        // One point more than a request may carry; the stub refuses larger requests with 422, so
        // all of them being stored shows that sendPoints split the list.
        val points = List(ApiContract.MAX_POINTS_PER_REQUEST + 1) {
            PointEntity(trackId = 1, clientPointId = "p$it", lat = 40.0, lng = 69.6, accuracy = 5f, speed = null, bearing = null, altitude = null, recordedAt = 2_000L + it)
        }
        api.sendPoints(id, points)
        assertEquals(points.size, stubTrack()!!.getInt("points"))
    }
}
