package com.dorralia.raftr.notificationtroubleshoot

import com.dorralia.raftr.api.entities.body.TestTokenBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificationsTroubleshootApi {
    /** Asks the backend to push a test notification to the device with this token. */
    @POST("/api/user/fcm_token/test/")
    suspend fun sendTestPush(@Body body: TestTokenBody): Response<ResponseBody>

    /** The results of the checks, for the support team. */
    @POST("/api/notification/troubleshoot_report/")
    suspend fun sendReport(@Body report: Map<String, @JvmSuppressWildcards Any?>): Response<ResponseBody>
}
