package com.dorralia.raftr.utils

import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Classifies failed backend calls. An error body carries a code before the message in its
 * "detail" (or first "non_field_errors") text, as "CODE: message"; see [ErrorReason].
 */
object NetworkUtils {

    /**
     * Why a call failed. [code] is the prefix the backend writes; [Forbidden] is any other 403 and
     * [Other] anything else.
     */
    enum class ErrorReason(val code: String?) {
        Forbidden(null),
        NotMember("E4031"),
        Banned("E4032"),
        Frozen("E4033"),
        ContentRestricted("E4034"),
        InvalidPhoneNumber("E4001"),
        Other(null)
    }

    /** The reason and the parsed error body (empty when there is none) of an HTTP error. */
    @JvmStatic
    fun getErrorType(httpCode: Int, errorBody: String?): Pair<ErrorReason, JSONObject> {
        val body = try {
            if (errorBody.isNullOrBlank()) JSONObject() else JSONObject(errorBody)
        } catch (e: JSONException) {
            JSONObject()
        }
        val message = body.optString("detail").ifEmpty {
            body.optJSONArray("non_field_errors")?.optString(0).orEmpty()
        }
        val code = message.substringBefore(':', "")
        val reason = ErrorReason.values().firstOrNull { it.code != null && it.code == code }
            ?: if (httpCode == 403) ErrorReason.Forbidden else ErrorReason.Other
        return Pair(reason, body)
    }

    /** Same as the above for an Rx error; anything but an HTTP error is [ErrorReason.Other]. */
    @JvmStatic
    fun getErrorType(error: Throwable): Pair<ErrorReason, JSONObject> {
        if (error !is HttpException) return Pair(ErrorReason.Other, JSONObject())
        val body = try {
            error.response()?.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        return getErrorType(error.code(), body)
    }
}
