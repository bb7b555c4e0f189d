package com.dorralia.raftr.notificationtroubleshoot

import com.dorralia.raftr.api.entities.body.TestTokenBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificationsTroubleshootApi {
    /** Asks the backend to send a test push to the device token in the body. */
    @POST("/api/user/test_notification/")
    suspend fun sendTestNotification(@Body body: TestTokenBody): Response<ResponseBody>
}
