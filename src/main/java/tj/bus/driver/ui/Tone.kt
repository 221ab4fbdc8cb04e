package tj.bus.driver.ui

/** Тон плашки состояния. */
internal enum class Tone {
    /**
     * One value per banner: it is either good, bad or neutral.
     */
    GOOD,

    BAD,

    NEUTRAL
}
