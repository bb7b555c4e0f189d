/*
 * Checks how raftrCall turns a Retrofit Response, or a thrown exception, into a RaftrResponse. A
 * body gives Success, a 204 with no body gives EmptySuccess, and any other null body gives an
 * Error. Error bodies give a Pair whose reason comes from the body's error code, and an
 * IOException gives an Error with code 0. The map helper runs each call with runBlocking.
 */
package com.dorralia.raftr.common

import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.utils.NetworkUtils.ErrorReason
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.io.IOException

class RaftrResponseTest {

    private val json = "application/json".toMediaType()

    private fun map(response: Response<String>) = runBlocking { raftrCall { response } }

    @Test
    fun successfulRepliesMapByTheirBody() {
        assertEquals(RaftrResponse.Success("ok"), map(Response.success("ok")))
        assertEquals(RaftrResponse.EmptySuccess, map(Response.success<String>(204, null)))
        // A 200 with a null body, unlike the 204 above, maps to an Error whose code is -999.
        assertEquals(RaftrResponse.Error("Invalid response!", -999), map(Response.success(null)))
    }

    @Test
    fun errorBodiesGiveTheirReason() {
        fun reason(code: Int, body: String) =
            (map(Response.error(code, body.toResponseBody(json))) as RaftrResponse.Pair).errorType.first

        // The reason comes from the code at the start of the message, whether it sits under detail
        // or in the non_field_errors list.
        assertEquals(ErrorReason.NotMember, reason(403, """{"detail": "E4031: Not a member."}"""))
        assertEquals(ErrorReason.Frozen, reason(403, """{"non_field_errors": ["E4033: Frozen."]}"""))
        assertEquals(ErrorReason.Forbidden, reason(403, """{"detail": "No."}"""))
        // A 500 body that is not JSON still yields the Other reason rather than an exception.
        assertEquals(ErrorReason.Other, reason(500, "not json"))
    }

    @Test
    fun aFailedConnectionIsErrorZero() {
        val response = runBlocking { raftrCall<String> { throw IOException("no route") } }
        assertTrue(response is RaftrResponse.Error && response.code == 0)
    }
}
