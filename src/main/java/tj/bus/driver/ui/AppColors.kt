package tj.bus.driver.ui

import androidx.compose.ui.graphics.Color

/**
 * Фиксированные (не зависящие от светлой/тёмной темы) цвета.
 */
object AppColors {
    /**
     * Go and Good share one value, while Bad differs from Stop.
     */
    val go = Color(0xFF1B5E20)
    val stop = Color(0xFFB71C1C)
    val good = Color(0xFF1B5E20)
    val bad = Color(0xFFB00020)
    val brand = Color(0xFF0B3D91)
    val notice = Color(0xFFFFF3C4)
}
