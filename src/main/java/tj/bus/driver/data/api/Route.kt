package tj.bus.driver.data.api

/**
 * Fields are never null, only blank. Blank parts drop out of title, e.g. number "12", no name, A
 * to B gives "№ 12 · A — B".
 */
data class Route(
    val id: String,
    val number: String,
    val name: String,
    val origin: String,
    val destination: String,
    val directions: List<Direction>,
) {
    /** "A — B": origin and destination, blank ones skipped. */
    val ends: String
        get() = listOf(origin, destination).filter { it.isNotBlank() }.joinToString(" — ")

    /** Everything after the route number; falls back to the ends when there's no name. */
    val caption: String get() = name.ifBlank { ends }

    // Route number (when present) followed by the caption.
    val title: String
        get() = listOf(if (number.isBlank()) "" else "№ $number", caption)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
}
