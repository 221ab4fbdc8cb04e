package tj.bus.driver.data.api

import org.json.JSONObject

// Lenient JSON helpers shared by the API model parsers.

/** String field; JSON null reads as "". */
internal fun JSONObject.str(name: String): String =
    if (isNull(name)) "" else opt(name)?.toString().orEmpty()

/** Unwrap the {"data": ...} envelope when present. */
internal fun JSONObject.unwrap(): JSONObject = optJSONObject(ApiContract.Field.DATA) ?: this

/** Numeric ids go out as JSON numbers, anything else as the string itself. */
internal fun idValue(id: String): Any = id.toLongOrNull() ?: id
