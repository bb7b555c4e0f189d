package com.dorralia.raftr.common.extensions

import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import retrofit2.Response
import timber.log.Timber

/**
 * Runs a backend call and maps it: a body gives Success, a bodyless 204 EmptySuccess, another
 * bodyless 2xx Error(-999), a non-2xx Pair with its reason, and a thrown exception Error(0).
 */
suspend fun <T> raftrCall(request: suspend () -> Response<T>): RaftrResponse<T> = try {
    val response = request()
    val body = response.body()
    when {
        response.isSuccessful && body != null -> RaftrResponse.Success(body)
        response.isSuccessful && response.code() == 204 -> RaftrResponse.EmptySuccess
        response.isSuccessful -> RaftrResponse.Error("Invalid response!", -999)
        else -> {
            val errorText = response.errorBody()?.charStream()?.readText() ?: ""
            RaftrResponse.Pair(NetworkUtils.getErrorType(response.code(), errorText), response.code(), response.errorBody(), response.message())
        }
    }
} catch (e: Exception) {
    Timber.e(e)
    RaftrResponse.Error("No Internet", 0)
}
