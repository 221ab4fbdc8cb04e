/*
 * Tests the route catalogue and the chosen route. It covers loading the list and showing it
 * offline from the cache, and picking a route by itself when it is the only one. It also covers
 * retrying after a failed load and returning to login when a refetch finds the token refused. It
 * checks how direction names are built from labels and route ends, and that route and direction
 * choices persist across relaunches.
 */
package tj.bus.driver

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tj.bus.driver.data.api.Direction
import tj.bus.driver.data.api.RoutesJson

class RoutesTest : AppTest() {
    /**
     * The text the route list shows for route 12, used both to wait for it and to find it.
     */
    private val route12 = "№ 12 · Автовокзал — Панчшанбе"

    @Test
    fun catalogueLoadsAndShowsOfflineFromTheCache() {
        loginToMain()
        click(text(R.string.route_choose))
        waitForText(route12)
        waitForText("№ 7 · Кольцевой")
        // The activity is closed and the stub stopped before relaunching, so the second listing
        // can come only from the cached catalogue.
        scenario!!.close()
        stopStub()
        launch()
        click(text(R.string.route_choose))
        waitForText(route12)
    }

    @Test
    fun aSingleRouteIsPickedByItself() {
        // A catalogue with one route and one direction: both are expected to be chosen with no
        // click, and the route, having an empty name, is shown by its ends.
        stub!!.setRoutes(
            """{"data": {"directions": [{"value": "forward", "label": "Прямое"}],
               "routes": [{"id": 5, "number": "5", "name": "", "origin": "А", "destination": "Б"}]}}""",
        )
        loginToMain()
        waitForText("№ 5 · А — Б")
        waitForText("Прямое: А → Б")
        assertEquals("5", app.container.settings.routeId)
        assertEquals("forward", app.container.settings.directionId)
    }

    @Test
    fun failedLoadOffersRetry() {
        login()
        // A cache is awaited, then emptied while the server is down, so the relaunched screen has
        // nothing to fall back on and reports the failure.
        waitUntil { app.container.settings.cachedRoutes().isNotEmpty() }
        stopStub()
        app.container.settings.saveRoutes(emptyList())
        scenario!!.close()
        launch()
        // The relaunch comes up on the battery screen; it is dismissed to reach the routes.
        click(text(R.string.battery_done))
        waitForText(text(R.string.routes_failed))
        startStub()
        click(text(R.string.action_retry))
        click(text(R.string.route_choose))
        waitForText("№ 7 · Кольцевой")
    }

    @Test
    fun revokedTokenReturnsToLogin() {
        loginToMain()
        waitUntil { app.container.settings.cachedRoutes().isNotEmpty() }
        // After replaceStub, the refetch below is expected to send the app back to login with its
        // token cleared.
        replaceStub()
        // A catalogue older than a minute is fetched again when the screen comes back.
        app.container.settings.saveRoutes(app.container.settings.cachedRoutes(), now = 0)
        pauseAndResume()
        waitForText(text(R.string.login_title))
        assertTrue(app.container.session.token == null)
    }

    @Test
    fun directionsAreLabelledByTheRoutesEnds() {
        // The response holds a route without an id, a route without an origin, a direction without
        // a label and one with an empty value, to check which are kept and how names are formed.
        val routes = RoutesJson.parseResponse(
            """{"data": {"directions": [{"value": "forward", "label": "Туда"}, {"value": "backward", "label": ""},
               {"value": "loop", "label": "Круг"}, {"value": "", "label": "Пусто"}],
               "routes": [{"id": 1, "number": "1", "origin": "А", "destination": "Б"}, {"id": "", "number": "2"},
               {"id": 3, "number": "3", "origin": "", "destination": "В"}]}}""",
        )
        // The route with an empty id is dropped; the others keep their order.
        assertEquals(listOf("1", "3"), routes.map { it.id })
        // On route 1, which has both ends, a labelled direction becomes label, colon, ends; the
        // unlabelled one gets the ends reversed; the loop keeps its bare label; the empty-valued
        // direction is dropped.
        assertEquals(listOf("Туда: А → Б", "Б → А", "Круг"), routes[0].directions.map { it.name })
        // Route 3 has no origin, so no direction gets ends added and the unlabelled one stays
        // empty.
        assertEquals(listOf("Туда", "", "Круг"), routes[1].directions.map { it.name })
        // The offline cache keeps the labels as they were made.
        assertEquals(routes, RoutesJson.decode(RoutesJson.encode(routes)))
        assertEquals(Direction("forward", "Туда: А → Б"), RoutesJson.decode(RoutesJson.encode(routes))[0].directions[0])
    }
}

/**
 * Shows that the chosen route and direction live in settings across a relaunch, and that switching
 * to a route offering the same direction ids keeps the chosen one.
 */
class SelectionTest : AppTest() {
    @Test
    fun chosenRouteAndDirectionAreKeptAcrossRestarts() {
        loginToMain()
        click(text(R.string.route_choose))
        click("№ 12 · Автовокзал — Панчшанбе")
        click("Обратное: Панчшанбе → Автовокзал")
        // The choose-route hint disappears once both route and direction are set, so the choice is
        // saved before the activity closes.
        waitUntil { compose.onAllNodes(hasText(text(R.string.hint_choose_route))).fetchSemanticsNodes().isEmpty() }
        scenario!!.close()
        launch()
        waitForText("№ 12 · Автовокзал — Панчшанбе")
        // Another route with the same directions keeps the chosen one.
        click(text(R.string.route_change))
        click("№ 31 · Гулистон — Бустон")
        waitForText("Обратное: Бустон → Гулистон")
        assertEquals("31" to "backward", app.container.settings.routeId to app.container.settings.directionId)
    }
}
