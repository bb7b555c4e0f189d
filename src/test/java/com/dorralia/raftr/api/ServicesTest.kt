package com.dorralia.raftr.api

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.getStarted.GetStartedRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.NetworkUtils.ErrorReason
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * A getter resolves the repository on each use, so the lookup happens while the test body
     * runs, not when the test class is built.
     */
    private val repository get() = GlobalContext.get().get<GetStartedRepository>()
    private val raftrData get() = GlobalContext.get().get<RaftrData>()

    @Test
    fun theBackendSettingAndTheStoredTokenReachTheServer() {
        server.storeSession("ben@northfield.example", "ben-pass-2")

        assertEquals("ben@northfield.example", raftrData.ownProfile.email)
        assertEquals(Services.backendUrl("https://restapi.example/api/user/me/"), server.backend.url() + "/api/user/me/")
    }

    @Test
    fun aWrongPasswordStoresNoToken() = runBlocking {
        val response = raftrCall { repository.logIn("ben@northfield.example", "wrong") }

        // The cast fails the test if raftrCall returns any other kind of response for the refused
        // login.
        assertEquals(403, (response as RaftrResponse.Pair).code)
        assertEquals(ErrorReason.Forbidden, response.errorType.first)
        assertNull(raftrData.token)
    }

    @Test
    fun withoutATokenTheOwnProfileIsRefused() = runBlocking {
        assertNull(repository.fetchProfile())
    }

    @Test
    fun aFreshCachedProfileIsServedWithoutTheServer() = runBlocking {
        server.storeSession("ben@northfield.example", "ben-pass-2")
        // Stopping the backend right after the login means the profile below can only come from
        // the cache that storeSession's fetch filled.
        server.backend.stop()

        val cached = GlobalContext.get().get<UserRepository>().fetchProfileWithCache().first()

        assertEquals("ben@northfield.example", cached.email)
    }
}
