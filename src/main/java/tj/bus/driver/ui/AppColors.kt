package tj.bus.driver.ui

import androidx.compose.ui.graphics.Color

/**
 * Фиксированные (не зависящие от светлой/тёмной темы) цвета.
 */
object AppColors {
    /**
     * Go and Good share one value, while Bad differs from Stop.
     */
    val Go = Color(0xFF1B5E20)
    val Stop = Color(0xFFB71C1C)
    val Good = Color(0xFF1B5E20)
    val Bad = Color(0xFFB00020)
    val Brand = Color(0xFF0B3D91)
    val Notice = Color(0xFFFFF3C4)
}
