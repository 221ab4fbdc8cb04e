package tj.bus.driver.tracking

/** Состояние приёма GPS во время записи. */
enum class GpsState { OFF, SEARCHING, WEAK, OK }
