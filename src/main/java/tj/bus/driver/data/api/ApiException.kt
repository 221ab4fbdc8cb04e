package tj.bus.driver.data.api

/** Non-2xx response from the API. */
class ApiException(val code: Int, val body: String = "") : Exception("HTTP $code")
