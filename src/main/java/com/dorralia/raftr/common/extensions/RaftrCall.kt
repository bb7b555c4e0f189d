package com.dorralia.raftr.common.extensions

import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.main.ui.toRaftrResponse
import retrofit2.Response
import timber.log.Timber

/**
 * Runs a backend call and maps its response with [toRaftrResponse]; a thrown exception (no
 * connection) gives Error(0).
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> raftrCall(request: suspend () -> Response<T>): RaftrResponse<T> = try {
    request().toRaftrResponse() as RaftrResponse<T>
} catch (e: Exception) {
    Timber.e(e)
    RaftrResponse.Error("No Internet", 0)
}
