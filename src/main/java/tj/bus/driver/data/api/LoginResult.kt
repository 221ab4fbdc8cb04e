/*
 * Value holder for a login response's token and the driver's name.
 */
package tj.bus.driver.data.api

data class LoginResult(
    val token: String,
    val driverName: String,
)
