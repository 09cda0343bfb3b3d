package net.calretec.android

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Preferences that hold the theme, favourites, the session token and the server's base URL. */
internal fun calretecPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("calretec_preferences", Context.MODE_PRIVATE)

/** Opens a connection to a path of the server named by server_url, with the bearer token if any. */
internal fun openCalretecConnection(preferences: SharedPreferences, path: String, token: String?): HttpURLConnection {
    // With no server_url saved, the fixed base is used. The path is appended as is, so it has to
    // start with "/".
    val base = preferences.getString("server_url", null) ?: "https://appsite.example"
    val connection = URL(base + path).openConnection() as HttpURLConnection
    // A null or blank token sends no Authorization header.
    if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
    return connection
}

/** Reads the server's JSON answer; one that is not 2xx throws with the server's error text. */
internal fun readCalretecAnswer(connection: HttpURLConnection): JSONObject {
    // Reading responseCode sends the request, so a POST body must be written before this call.
    val code = connection.responseCode
    // errorStream can be null, which gives "", then {}, then the message "HTTP <code>". A body
    // that is not JSON makes JSONObject throw.
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
    if (code !in 200..299) throw IOException(json.optString("error").ifBlank { "HTTP $code" })
    return json
}

/** The objects of a JSON array, in order; an absent array has none. */
internal fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

/** GET, or POST of a JSON body when one is given, off the main thread. */
internal suspend fun calretecRequest(
    preferences: SharedPreferences,
    path: String,
    token: String? = null,
    body: JSONObject? = null,
): JSONObject = withContext(Dispatchers.IO) {
    val connection = openCalretecConnection(preferences, path, token)
    try {
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        readCalretecAnswer(connection)
    } finally {
        // The connection is disconnected on success and on every exception alike.
        connection.disconnect()
    }
}
