package com.dorralia.raftr.common

import com.dorralia.raftr.utils.NetworkUtils
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * The outcome of a backend call: [Success] with a body, [EmptySuccess] for 204, [Error] for a
 * bodyless 2xx (-999) or no connection (0), and [Pair] for a non-2xx reply with its reason.
 */
sealed class RaftrResponse<out T> {

    data class Success<out T>(val data: T) : RaftrResponse<T>()

    object EmptySuccess : RaftrResponse<Nothing>()

    data class Error(val message: String, val code: Int) : RaftrResponse<Nothing>()

    object ErrorForbidden : RaftrResponse<Nothing>()

    class Pair(
        val errorType: kotlin.Pair<NetworkUtils.ErrorReason, JSONObject>,
        val code: Int,
        val errorBody: ResponseBody?,
        val message: String
    ) : RaftrResponse<Nothing>()
}
