package com.dorralia.raftr.base

import com.dorralia.raftr.utils.NetworkUtils
import okhttp3.ResponseBody

/**
 * The last error of a view model, shown by the base activity or fragment until it is set back to
 * [Idle].
 */
sealed class ErrorState {
    object Idle : ErrorState()

    /** An error with a ready message, or none to show the default one. */
    data class OnError(val str: String? = null) : ErrorState()

    /** A server error: its reason and raw body, plus the unread response body. */
    data class OnPair(
        val errorType: Pair<NetworkUtils.ErrorReason, Any?>,
        val responseBody: ResponseBody? = null
    ) : ErrorState()
}

/**
 * The message of an error response body: its "detail", else the first message of its first
 * field. A body that is not a JSON object is returned as it is.
 */
fun extractErrorDetail(body: String): String {
    val json = try {
        org.json.JSONObject(body)
    } catch (e: org.json.JSONException) {
        return body
    }
    if (json.has("detail")) return json.get("detail").toString()
    val key = json.keys().asSequence().firstOrNull()?.toString() ?: return body
    val value = json.get(key)
    return if (value is org.json.JSONArray && value.length() > 0) value.get(0).toString() else value.toString()
}
