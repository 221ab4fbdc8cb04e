/*
 * Wraps the driver HTTP API. Every public call builds its request through request, get or post,
 * which resolve the path against the base address and add a Bearer header whenever tokenProvider
 * returns a token. The request then goes through call, which runs on Dispatchers.IO and hands the
 * body text to a per-endpoint parser. Both call and download go through execute, so they share one
 * status check. download streams the body into a file instead of reading it as text. sendPoints
 * splits the points into chunks, so no request carries more than MAX_POINTS_PER_REQUEST points.
 */
package tj.bus.driver.data.api

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tj.bus.driver.data.db.PointEntity
import tj.bus.driver.data.db.TrackEntity

/**
 * Клиент API водителя. Ответ не 2xx — [ApiException] с кодом и телом; тело 2xx, которое не
 * читается, — ApiException с кодом 0; сбой соединения — IOException.
 */
class ApiClient(
    baseUrl: String,
    private val tokenProvider: () -> String?,
) : TrackApi {
    /**
     * toHttpUrl throws IllegalArgumentException on an unparseable address, so a bad baseUrl fails
     * when the client is constructed, not on the first request.
     */
    private val base: HttpUrl = baseUrl.toHttpUrl()
    /**
     * One client serves every request. A connection that takes longer than 15 s, or a read that
     * stalls for longer than 30 s, surfaces as an IOException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val F = ApiContract.Field

    /**
     * The token comes from the unwrapped data object. The driver's name falls back to an empty
     * string when the driver object is missing, so only a missing token can fail the login.
     */
    suspend fun login(code: String): LoginResult =
        call(post(ApiContract.LOGIN, JSONObject().put(F.CODE, code))) { body ->
            val data = JSONObject(body).unwrap()
            LoginResult(data.str(F.TOKEN), data.optJSONObject(F.DRIVER)?.str(F.NAME).orEmpty())
        }

    /**
     * Parsing is left to RoutesJson. A JSONException it throws still becomes ApiException with
     * code 0 inside call.
     */
    suspend fun routes(): List<Route> = call(get(ApiContract.ROUTES), RoutesJson::parseResponse)

    suspend fun appVersion(): AppVersion = call(get(ApiContract.APP_VERSION)) { body ->
        val data = JSONObject(body).unwrap()
        // getInt throws JSONException when the version code is absent or not a number, and call
        // turns that into ApiException with code 0.
        AppVersion(data.getInt(F.VERSION_CODE), data.str(F.URL), data.str(F.NOTES))
    }

    /** Относительный путь разрешается от адреса API; null — адрес не читается. */
    fun resolveUrl(url: String): HttpUrl? = base.resolve(url)

    /** Скачивает [url] в [file], сообщая прогресс целыми процентами. */
    suspend fun download(url: HttpUrl, file: File, onProgress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        execute(Request.Builder().url(url).build()).use { response ->
            val body = response.body
            // contentLength is -1 when the server sends no length. In that case every step below
            // reports 0, and the final 100 comes from the check after the loop.
            val total = body.contentLength()
            var done = 0L
            var reported = -1
            file.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        // Example: total 200000 and done 65536 gives 65536*100/200000 = 32
                        // percent. done is multiplied before dividing so small chunks are not
                        // truncated to 0.
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        // A callback fires only when the whole-number percent changes. A large
                        // file therefore produces about 101 calls rather than one per 64 KiB read.
                        if (percent != reported) onProgress(percent).also { reported = percent }
                    }
                }
            }
            // Makes sure the caller always sees 100 at the end, even when the length was unknown
            // or the body differed from the declared size.
            if (reported != 100) onProgress(100)
        }
    }

    /**
     * Returns the server's track id. An empty id is treated like an unreadable body and ends up as
     * ApiException with code 0.
     */
    override suspend fun startTrack(track: TrackEntity): String {
        val body = JSONObject()
            .put(F.CLIENT_TRACK_ID, idValue(track.clientTrackId))
            .put(F.ROUTE_ID, idValue(track.routeId))
            .put(F.DIRECTION, track.directionId)
            .put(F.STARTED_AT, time(track.startedAt))
        return call(post(ApiContract.TRACKS, body)) { JSONObject(it).unwrap().str(F.ID).ifEmpty { throw JSONException("no id") } }
    }

    override suspend fun sendPoints(serverTrackId: String, points: List<PointEntity>) {
        // Example: if the limit were 500, 1200 points would go out as 500, 500 and 200. An empty
        // list sends nothing. A failing chunk throws and stops the loop, but the chunks before it
        // are already sent.
        for (chunk in points.chunked(ApiContract.MAX_POINTS_PER_REQUEST)) {
            val arr = JSONArray()
            for (p in chunk) arr.put(
                JSONObject()
                    .put(F.CLIENT_POINT_ID, idValue(p.clientPointId))
                    .put(F.LAT, p.lat)
                    .put(F.LNG, p.lng)
                    .put(F.ACCURACY, p.accuracy.toDouble())
                    .put(F.SPEED, p.speed?.toDouble() ?: JSONObject.NULL)
                    .put(F.DIRECTION, p.bearing?.toDouble() ?: JSONObject.NULL)
                    .put(F.RECORDED_AT, time(p.recordedAt)),
            )
            // The parser ignores the body, so only the status check in execute decides success.
            call(post(ApiContract.trackPoints(serverTrackId), JSONObject().put(F.POINTS, arr))) { }
        }
    }

    override suspend fun finishTrack(serverTrackId: String, finishedAtMs: Long) {
        call(post(ApiContract.trackFinish(serverTrackId), JSONObject().put(F.FINISHED_AT, time(finishedAtMs)))) { }
    }

    /**
     * Produces ISO-8601 in UTC, for example 0 gives 1970-01-01T00:00:00Z.
     */
    private fun time(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun get(path: String) = request(path).get().build()

    private fun post(path: String, body: JSONObject) =
        request(path).post(body.toString().toRequestBody(JSON)).build()

    /**
     * A path that cannot be resolved raises IOException, the same type as a network failure. The
     * token is read again for each request, so a new login takes effect without building a new
     * client.
     */
    private fun request(path: String) = Request.Builder()
        .url(base.resolve(path) ?: throw IOException("bad path $path"))
        .header("Accept", "application/json")
        .apply { tokenProvider()?.let { header("Authorization", "Bearer $it") } }

    /** Выполняет запрос и разбирает тело ответа через [parse]. */
    private suspend fun <T> call(request: Request, parse: (String) -> T): T = withContext(Dispatchers.IO) {
        // use closes the response once the text has been read, whether or not parsing then
        // succeeds.
        val text = execute(request).use { it.body.string() }
        try {
            parse(text)
        } catch (e: JSONException) {
            throw ApiException(0, text)
        }
    }

    /**
     * Closes the response itself on a non-2xx status. On success the caller owns the response and
     * must close it, as call and download do with use.
     */
    private fun execute(request: Request): Response {
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            val body = response.use { it.body.string() }
            throw ApiException(response.code, body)
        }
        return response
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
