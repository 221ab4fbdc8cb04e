package tj.bus.driver.data.api

import org.json.JSONArray
import org.json.JSONObject

/** JSON parsing + the offline cache codec for the routes screen. */
object RoutesJson {
    /**
     * Parses a routes response and fans the shared direction list out per
     * route — each direction labelled from that route's own endpoints.
     * Unknown direction values (or blank endpoints) keep the backend's labels.
     */
    fun parseResponse(text: String): List<Route> {
        // Accepts both an enveloped {"data": ...} body and a bare object.
        val data = JSONObject(text).unwrap()
        val F = ApiContract.Field
        // A single direction list is shared by every route. A missing array means no directions,
        // and entries with an empty value are dropped.
        val directions = data.optJSONArray(F.DIRECTIONS).let { arr ->
            if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                val d = arr.getJSONObject(i)
                Direction(d.str(F.VALUE), d.str(F.LABEL))
            }.filter { it.id.isNotEmpty() }
        }
        // Unlike directions, a missing routes array throws JSONException.
        val arr = data.getJSONArray(F.ROUTES)
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val origin = r.str(F.ORIGIN)
            val destination = r.str(F.DESTINATION)
            // Each route gets its own relabelled copies of the shared directions. Routes with an
            // empty id are dropped afterwards.
            Route(
                id = r.str(F.ID),
                number = r.str(F.NUMBER),
                name = r.str(F.NAME),
                origin = origin,
                destination = destination,
                directions = directions.map { it.copy(name = directionLabel(it, origin, destination)) },
            )
        }.filter { it.id.isNotEmpty() }
    }

    /**
     * Labels a direction by where the bus runs that way: forward runs
     * origin→destination, backward the reverse. Unknown direction values or
     * blank endpoints keep the given label.
     */
    internal fun directionLabel(d: Direction, origin: String, destination: String): String {
        if (origin.isBlank() || destination.isBlank()) return d.name
        val (from, to) = when (d.id) {
            ApiContract.DIRECTION_FORWARD -> origin to destination
            ApiContract.DIRECTION_BACKWARD -> destination to origin
            else -> return d.name
        }
        val road = "$from → $to"
        // Label "Out", origin A, destination B gives "Out: A → B". A blank label gives just "A →
        // B".
        return if (d.name.isBlank()) road else "${d.name}: $road"
    }

    /**
     * The cache keys directions as id/name, not the API's value/label. It stores labels already
     * computed, so decode must not relabel them.
     */
    fun encode(routes: List<Route>): String =
        JSONArray().also { arr ->
            for (r in routes) arr.put(JSONObject().apply {
                put("id", r.id)
                put("number", r.number)
                put("name", r.name)
                put("origin", r.origin)
                put("destination", r.destination)
                put("directions", JSONArray().also { dirs ->
                    for (d in r.directions) {
                        dirs.put(JSONObject().put("id", d.id).put("name", d.name))
                    }
                })
            })
        }.toString()

    /**
     * Missing directions decode as an empty list. Routes with an empty id are skipped, as in
     * parseResponse.
     */
    fun decode(text: String): List<Route> {
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val dirs = r.optJSONArray("directions")
            Route(
                id = r.str("id"),
                number = r.str("number"),
                name = r.str("name"),
                origin = r.str("origin"),
                destination = r.str("destination"),
                directions = if (dirs == null) emptyList()
                else (0 until dirs.length()).map { j ->
                    val d = dirs.getJSONObject(j)
                    Direction(d.str("id"), d.str("name"))
                },
            )
        }.filter { it.id.isNotEmpty() }
    }
}
