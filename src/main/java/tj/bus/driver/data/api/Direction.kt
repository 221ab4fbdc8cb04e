package tj.bus.driver.data.api

/** Направление маршрута: id — значение API (forward/backward), name — подпись для водителя. */
data class Direction(
    val id: String,
    val name: String,
)
