/*
 * Classifies the phone's maker from Build.MANUFACTURER and Build.BRAND into a Vendor, which is
 * used to pick an autostart settings screen.
 */
package tj.bus.driver.system

import android.os.Build

object DeviceVendor {
    /** Производитель этого телефона по первому слову Build.MANUFACTURER или Build.BRAND. */
    fun detect(): Vendor {
        // Example: "Xiaomi Inc" becomes "xiaomi". A null value becomes "" and matches nothing.
        val names = listOf(Build.MANUFACTURER, Build.BRAND).map { it.orEmpty().trim().substringBefore(' ').lowercase() }
        fun any(vararg keys: String) = names.any { it in keys }
        // Checks run from top to bottom and the first match wins. Either of the two names can
        // match.
        return when {
            any("xiaomi", "redmi", "poco") -> Vendor.XIAOMI
            any("samsung") -> Vendor.SAMSUNG
            any("huawei", "honor") -> Vendor.HUAWEI
            any("tecno", "infinix", "itel") -> Vendor.TRANSSION
            else -> Vendor.OTHER
        }
    }
}
