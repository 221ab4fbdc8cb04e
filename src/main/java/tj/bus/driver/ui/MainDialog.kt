package tj.bus.driver.ui

/** Диалог, показанный на главном экране. */
internal enum class MainDialog {
    /** Диалог не показан. */
    NONE,

    /**
     * A single value holds the current dialog, so at most one is open.
     */
    CONFIRM_STOP,

    NEED_PERMISSION,

    NEED_GPS,

    PICK_ROUTE
}
