package tj.bus.driver.ui

/** Отложенное действие. */
internal enum class PendingAction { NONE, START, RESUME }
