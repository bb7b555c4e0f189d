/*
 * Builds the course detail API: getApi runs the base create with the host, shared HTTP client and
 * Gson on every call, then asks retrofit for a CourseDetailApi.
 */
package com.dorralia.raftr.campusapp.coursedetail

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class CourseDetailClient: BaseApiClient() {
    fun getApi(): CourseDetailApi {
        create("https://api.campus.example", Services.httpClient, Services.gson)
        return retrofit.create<CourseDetailApi>(CourseDetailApi::class.java)
    }
}
