package com.dorralia.raftr.api

import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.events.NoInternetConnectionEvent
import com.dorralia.raftr.events.PermissionDeniedEvent
import com.dorralia.raftr.repository.explore.ExploreRepository
import com.dorralia.raftr.repository.posts.PostsRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.core.context.GlobalContext
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Shared network objects. The system property `raftr.backend` (for example
 * "http://127.0.0.1:8080") points every backend host of the app at one server: the interceptor
 * rewrites the scheme, host and port of each request; the base URLs in the clients stay as written.
 */
object Services {

    private const val BACKEND_PROPERTY = "raftr.backend"
    private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val PEXELS_API_KEY = "PEXELS_API_KEY_PLACEHOLDER"

    @JvmField
    val gson: Gson = GsonBuilder()
        .setDateFormat(DATE_FORMAT)
        .registerTypeAdapterFactory(GsonForceNull.FACTORY)
        .registerTypeAdapterFactory(GsonSelectableForceNull.FACTORY)
        .create()

    private val backendInterceptor = Interceptor { chain ->
        val request = chain.request()
        val rewritten = backendUrl(request.url.toString())
        chain.proceed(if (rewritten == request.url.toString()) request else request.newBuilder().url(rewritten).build())
    }

    /** Sends the token stored at login as `Authorization: Token <token>` when there is one. */
    private val authInterceptor = Interceptor { chain ->
        val token = RaftrData(RaftrApplication.getRaftrApplication()).token
        val request = chain.request()
        chain.proceed(
            if (token.isNullOrEmpty()) request
            else request.newBuilder().header("Authorization", "Token $token").build()
        )
    }

    /**
     * Tells the main screen when the backend can't be reached (NoInternetConnectionEvent) and when
     * it refuses a call (PermissionDeniedEvent, which read-only users get explained).
     */
    private val failureInterceptor = Interceptor { chain ->
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            if (e is ConnectException || e is UnknownHostException) BusProvider.getInstance().post(NoInternetConnectionEvent())
            throw e
        }
        if (response.code == 403) BusProvider.getInstance().post(PermissionDeniedEvent())
        response
    }

    @JvmField
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(failureInterceptor)
        .addInterceptor(authInterceptor)
        .addInterceptor(backendInterceptor)
        .build()

    /** The photo search client: the key header instead of the user's token. */
    @JvmField
    val pexelsHttpClient: OkHttpClient = httpClient.newBuilder()
        .apply { interceptors().remove(authInterceptor) }
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", PEXELS_API_KEY).build())
        }
        .build()

    fun getHttpClient(): OkHttpClient = httpClient

    val exploreRepository: ExploreRepository
        @JvmName("exploreRepository") get() = GlobalContext.get().get()

    fun getExploreRepository(): ExploreRepository = exploreRepository

    fun getPostsRepository(): PostsRepository = GlobalContext.get().get()

    val raftsRepository: RaftRepository
        get() = GlobalContext.get().get()

    /**
     * Returns [original] with scheme, host and port taken from `raftr.backend` when it is set
     * (also for socket.io URLs), otherwise unchanged.
     */
    @JvmStatic
    fun backendUrl(original: String): String {
        val backend = System.getProperty(BACKEND_PROPERTY)
        if (backend.isNullOrEmpty()) return original
        val target = backend.toHttpUrl()
        return original.toHttpUrl().newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()
            .toString()
    }
}
