package com.dorralia.raftr.help

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.openMain
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When the app tells the user that a call was refused or that the backend can't be reached. */
@RunWith(RobolectricTestRunner::class)
class FailureRulesTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    private fun call(path: String, post: Boolean = false): Int {
        val request = Request.Builder().url("https://restapi.example$path")
        if (post) request.post("{}".toRequestBody())
        return Services.httpClient.newCall(request.build()).execute().use { it.code }
    }

    @Test
    fun aRefusedOrMissingCallIsNeitherReadOnlyNorOffline() {
        val main = openMain(server)
        // Ada may not leave the raft she leads, and asks for a raft that is not there.
        assertEquals(403, call("/api/raft/12001/leave/", post = true))
        assertEquals(404, call("/api/raft/99999/"))
        letTimePass(2)
        val shown = allTexts(main)
        assertFalse(shown.toString(), main.getString(R.string.read_only_user_message) in shown)
        assertFalse(shown.toString(), main.getString(R.string.please_check_your_connection) in shown)
    }
}
