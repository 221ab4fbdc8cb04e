package tj.bus.driver.data.api

/**
 * Endpoint paths and request/response field names of the mobile API.
 */
object ApiContract {
    // Endpoint paths.
    const val LOGIN = "/api/driver/login"
    const val ROUTES = "/api/driver/routes"
    const val TRACKS = "/api/driver/tracks"
    const val APP_VERSION = "/api/app/version"

    /**
     * Paths take the server id returned by TrackApi.startTrack, not the client track id.
     */
    fun trackPoints(serverTrackId: String) = "/api/driver/tracks/$serverTrackId/points"
    fun trackFinish(serverTrackId: String) = "/api/driver/tracks/$serverTrackId/finish"

    // JSON field names.
    object Field {
        /** login response */
        const val TOKEN = "token"
        const val DRIVER = "driver"
        /**
         * Read for both the driver object and each route; routes whose id is empty are dropped.
         */
        const val ID = "id"
        const val NAME = "name"

        /** routes response (envelope: {"data": ...}) */
        const val DATA = "data"
        const val CODE = "code"
        const val VALUE = "value"
        const val LABEL = "label"

        /** route object */
        const val NUMBER = "number"
        const val ORIGIN = "origin"
        const val DESTINATION = "destination"
        const val DIRECTIONS = "directions"
        const val ROUTES = "routes"

        /** app version response */
        const val VERSION_CODE = "versionCode"
        const val URL = "url"
        const val NOTES = "notes"

        /** point object */
        const val LAT = "lat"
        const val LNG = "lng"
        const val ACCURACY = "accuracy"
        const val DIRECTION = "direction"
        const val RECORDED_AT = "recorded_at"

        /** track start/points/finish */
        const val CLIENT_TRACK_ID = "client_track_id"
        const val ROUTE_ID = "route_id"
        const val STARTED_AT = "started_at"
        const val CLIENT_POINT_ID = "client_point_id"
        const val SPEED = "speed"
        const val POINTS = "points"
        const val FINISHED_AT = "finished_at"
    }

    /**
     * RoutesJson.directionLabel matches these values; any other direction value keeps the
     * backend's label unchanged.
     */
    const val DIRECTION_FORWARD = "forward"
    const val DIRECTION_BACKWARD = "backward"

    /** Upper bound on points sent in one request. */
    const val MAX_POINTS_PER_REQUEST = 500
}
