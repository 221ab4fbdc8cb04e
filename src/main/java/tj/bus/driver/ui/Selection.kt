package tj.bus.driver.ui

import tj.bus.driver.data.api.Direction
import tj.bus.driver.data.api.Route

/**
 * Выбор водителя. Выбор полный, когда маршрут задан и у него
 * либо нет направлений, либо направление выбрано.
 */
data class Selection(
    val route: Route? = null,
    val direction: Direction? = null
) {
    /**
     * A route without directions is complete with direction null; otherwise a direction is
     * required.
     */
    val complete: Boolean
        get() = route != null && (route.directions.isEmpty() || direction != null)
}
