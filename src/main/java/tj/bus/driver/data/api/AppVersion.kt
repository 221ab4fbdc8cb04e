/*
 * Value holder for the app version response's versionCode, url and notes fields.
 */
package tj.bus.driver.data.api

data class AppVersion(
    val versionCode: Int,
    val url: String,
    val notes: String,
)
