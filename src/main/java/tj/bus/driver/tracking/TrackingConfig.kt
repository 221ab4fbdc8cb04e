package tj.bus.driver.tracking

/** Настройки записи трека. */
object TrackingConfig {
    /** Как часто хотим получать GPS-фикс. Лишнее отфильтрует PointFilter. */
    const val REQUEST_INTERVAL_MS = 3_000L
    /** Нижняя граница интервала между фиксами. */
    const val FASTEST_INTERVAL_MS = 2_000L
    /** Через сколько точек синхронизировать буфер с сервером. */
    const val SYNC_EVERY_POINTS = 50
    /** Размер одной пачки при выгрузке точек. */
    const val UPLOAD_BATCH_SIZE = 100
    /** Точность GPS хуже этого — точку не пишем. */
    const val MAX_ACCURACY_M = 50f
    /** Меньше такого интервала между соседними точками — не пишем. */
    const val MIN_POINT_INTERVAL_MS = 2_500L
    /** Не писать точку, если новая всего в нескольких метрах от предыдущей (машина стоит). */
    const val MIN_POINT_DISTANCE_M = 10.0
    /**
     * Если GPS-фикс не приходил больше такого времени, а запись активна —
     * считаем что сигнал потерян.
     */
    const val GPS_LOST_AFTER_MS = 15_000L
}
