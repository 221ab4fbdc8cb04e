package tj.bus.driver.ui

/** Отложенное действие. */
private enum class PendingAction { NONE, START, RESUME }
