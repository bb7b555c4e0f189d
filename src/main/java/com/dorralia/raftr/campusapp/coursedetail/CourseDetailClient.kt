package com.dorralia.raftr.campusapp.coursedetail

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class CourseDetailClient: BaseApiClient() {
    fun getApi(): CourseDetailApi {
        val httpClient = Services.httpClient
        val gson = Services.gson
        create("https://api.campus.example", httpClient, gson)
        return retrofit.create<CourseDetailApi>(CourseDetailApi::class.java)
    }
}
