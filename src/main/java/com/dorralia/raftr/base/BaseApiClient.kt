package com.dorralia.raftr.base

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base of the API clients: [create] sets the base URL, HTTP client and Gson, then [getRetrofit]
 * gives the Retrofit built from them (rebuilt only when one of them changes).
 */
open class BaseApiClient {

    private var current: Retrofit? = null
    private var currentKey: Triple<String, OkHttpClient, Gson>? = null

    fun create(apiUrl: String, httpClient: OkHttpClient, gson: Gson) {
        val key = Triple(apiUrl, httpClient, gson)
        if (key == currentKey && current != null) return
        current = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        currentKey = key
    }

    fun getRetrofit(): Retrofit = checkNotNull(current) { "create() must be called first" }

    val retrofit: Retrofit
        @JvmName("retrofit") get() = getRetrofit()
}
