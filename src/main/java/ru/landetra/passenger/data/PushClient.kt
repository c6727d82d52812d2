/*
 * Receives push events for the current session and hands each topic and payload to a Listener. run
 * loops until stop(): with no access token it waits, on a slow network per NetworkQuality it
 * long-polls /push/events, and otherwise it holds an event stream on /push/stream, trying one poll
 * when the stream fails and then backing off. Every event id, and a batch's cursor, is saved in
 * prefs and appended as the cursor parameter to each later request. Each request reads
 * ServerEndpoints.currentBase and reports markSuccess or markFailure for that base.
 */
package ru.landetra.passenger.data

import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PushClient(private val context: Context, private val session: SessionStore) {
    private val prefs = context.getSharedPreferences("taxi_klass_passenger_push", Context.MODE_PRIVATE)
    private val endpoints = ServerEndpoints(context)
    /**
     * callTimeout 0 lets the stream stay open without limit, but the 45 s readTimeout still fails
     * a stream that sends nothing for 45 s, which sends run into its poll fallback.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Generated once on first read and then reused from prefs.
     */
    val deviceId: String
        get() = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    var cursor: String?
        get() = prefs.getString("cursor", null)
        private set(value) = prefs.edit().putString("cursor", value).apply()
    /**
     * Volatile because stop() is called from a thread other than the one blocked in run.
     */
    @Volatile private var stopped = false
    @Volatile private var activeCall: Call? = null

    @Volatile
    var connected: Boolean = false
        private set

    /**
     * Setting stopped before cancelling means the exception from the cancelled call is seen by run
     * as a stop and not charged to the endpoint.
     */
    fun stop() {
        stopped = true
        connected = false
        runCatching { activeCall?.cancel() }
    }

    /**
     * Blocks the calling thread until stop(); it resets stopped, so a stop() made before run
     * starts has no effect.
     */
    fun run(listener: Listener) {
        stopped = false
        while (!stopped) {
            // A blank token counts as missing; it is checked again every 10 s.
            val token = session.accessToken?.takeIf { it.isNotBlank() }
            if (token == null) {
                sleep(10000)
                continue
            }
            if (NetworkQuality.isSlow(context)) {
                val requestBase = endpoints.currentBase()
                val polled = runCatching { pollOnce(token, listener, requestBase) }
                if (stopped) return
                if (polled.isFailure) {
                    connected = false
                    endpoints.markFailure(requestBase)
                    // Backoff scales with the multiplier: a multiplier of 2 gives 6000 ms.
                    sleep(3000 * NetworkQuality.intervalMultiplier(context))
                } else {
                    sleep(1000)
                }
                continue
            }
            val requestBase = endpoints.currentBase()
            val result = runCatching { streamOnce(token, listener) }
            if (stopped) return
            connected = false
            if (result.isFailure) {
                endpoints.markFailure(requestBase)
                // Read again after markFailure, so the fallback poll uses whatever base
                // ServerEndpoints returns now.
                val fallbackBase = endpoints.currentBase()
                val fallback = runCatching { pollOnce(token, listener, fallbackBase) }
                if (stopped) return
                if (fallback.isFailure) {
                    endpoints.markFailure(fallbackBase)
                }
                sleep(3000 * NetworkQuality.intervalMultiplier(context))
            }
        }
    }

    private fun streamOnce(token: String, listener: Listener) {
        val requestBase = endpoints.currentBase()
        val request = Request.Builder()
            .url(url("/push/stream", "deviceId=$deviceId", requestBase))
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .build()
        val call = http.newCall(request)
        activeCall = call
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("Push HTTP ${response.code}")
            val source = response.body?.source() ?: throw IOException("Пустой поток событий")
            connected = true
            endpoints.markSuccess(requestBase)
            while (!stopped) {
                // A null line means the server closed the stream; throwing routes this through the
                // failure path in run.
                val line = source.readUtf8Line() ?: throw IOException("Поток событий закрыт")
                // Only data: lines are used, each parsed as one JSON event: "data:
                // {\"id\":\"7\",\"topic\":\"ride\"}" yields id 7, topic ride.
                if (!line.startsWith("data:")) continue
                handleData(line.removePrefix("data:").trim(), listener)
            }
        }
    }

    private fun pollOnce(token: String, listener: Listener, base: String) {
        val request = Request.Builder()
            .url(url("/push/events", "deviceId=$deviceId&waitMs=20000", base))
            .header("Authorization", "Bearer $token")
            .build()
        val call = http.newCall(request)
        activeCall = call
        // У клиента callTimeout=0 для стрима; для poll ставим жёсткий дедлайн.
        call.timeout().timeout(70, TimeUnit.SECONDS)
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("Push HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("Пустой ответ событий")
            connected = true
            // Bad JSON throws here, before markSuccess, so run treats it as a failed poll.
            handleBatch(JSONObject(body), listener)
            endpoints.markSuccess(base)
        }
    }

    private fun handleBatch(json: JSONObject, listener: Listener) {
        val events = json.optJSONArray("events") ?: return
        for (i in 0 until events.length()) {
            dispatch(events.optJSONObject(i) ?: continue, listener)
        }
        // Applied after the events, so a batch cursor overrides the ids the events set.
        json.optString("cursor").takeIf { it.isNotBlank() }?.let { cursor = it }
    }

    private fun handleData(data: String, listener: Listener) {
        if (data.isEmpty()) return
        // A bad stream line is dropped, unlike a bad poll body, which fails the request.
        val event = runCatching { JSONObject(data) }.getOrNull() ?: return
        dispatch(event, listener)
    }

    private fun dispatch(event: JSONObject, listener: Listener) {
        val id = event.optString("id").takeIf { it.isNotBlank() }
        val topic = event.optString("topic")
        val payload = event.optJSONObject("payload") ?: JSONObject()
        // The cursor moves before the listener runs, and even when the topic is blank, so such an
        // event is still treated as seen.
        id?.let { cursor = it }
        if (topic.isNotBlank()) {
            listener.onEvent(topic, payload)
        }
    }

    private fun url(path: String, query: String, base: String): String {
        val cursorPart = cursor?.let { "&cursor=$it" } ?: ""
        // With cursor 42 the poll URL ends "/push/events?deviceId=D&waitMs=20000&cursor=42".
        return "$base$path?$query$cursorPart"
    }

    /**
     * Checks stopped every 200 ms, so stop() ends a wait within about that time.
     */
    private fun sleep(ms: Int) {
        val until = System.currentTimeMillis() + ms
        while (!stopped && System.currentTimeMillis() < until) {
            try { Thread.sleep(200) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
    }

    fun interface Listener {
        fun onEvent(topic: String, payload: JSONObject)
    }
}
