/*
 * Serves campus app data (app connections, courses, and the advisor, SIS and financial widgets) as
 * cold flows. Each flow answers from a GsonCacheService when an entry exists and is younger than a
 * refresh interval read from Firebase Remote Config, and otherwise calls the CampusAppClient API.
 * Each successful fetch saves the response and a formatted timestamp to the cache and also updates
 * an in-memory timestamp field, which the expiry checks compare with the current time.
 * markCampusAppCacheExpired nulls those fields, so the next collect of the courses and widget
 * flows goes to the network.
 */
package com.dorralia.raftr.campusapp

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.dorralia.raftr.cacheservice.GsonCacheService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CampusAppRepository(
    private val cacheService: GsonCacheService,
    private val client: CampusAppClient
) {
    /* Cache */
    private val cachedDataRefreshRate = TimeUnit.SECONDS.toMillis(Firebase.remoteConfig.getLong(REFRESH_RATE_PARAM))
    /**
     * Timestamps are loaded from the cache at construction; a null field means no known update,
     * which every expiry check treats as expired.
     */
    private var lastCachedAppConnectionsUpdateDate: Date? = cacheService.get(APP_CONNECTIONS_CACHE_DATE, Date::class.java)
    private var lastCachedCoursesUpdateDate: Date? = cacheService.get(COURSES_CACHE_DATE, Date::class.java)
    private var lastCachedAdvisorWidgetUpdateDate: Date? = cacheService.get(ADVISOR_WIDGET_CACHE_DATE, Date::class.java)
    private var lastCachedSisWidgetUpdateDate: Date? = cacheService.get(SIS_WIDGET_CACHE_DATE, Date::class.java)
    private var lastCachedFinWidgetUpdateDate: Date? = cacheService.get(FIN_WIDGET_CACHE_DATE, Date::class.java)

    /**
     * Expired when more than cachedDataRefreshRate ms have passed since the last update, or when
     * no date is known. With a 900000 ms rate, an update 900001 ms ago is expired, while one
     * exactly 900000 ms ago is still fresh because the comparison is strict.
     */
    private fun areCoursesExpired():Boolean {
        return lastCachedCoursesUpdateDate?.let {Date().time - it.time > cachedDataRefreshRate } ?: true
    }

    /**
     * Same rule as areCoursesExpired, applied to the SIS widget date.
     */
    private fun isSisExpired():Boolean {
        return lastCachedSisWidgetUpdateDate?.let {Date().time - it.time > cachedDataRefreshRate } ?: true
    }

    /**
     * Same rule again, applied to the financial widget date.
     */
    private fun isFinExpired():Boolean {
        return lastCachedFinWidgetUpdateDate?.let {Date().time - it.time > cachedDataRefreshRate } ?: true
    }

    /**
     * Clears the cached app connections and fetches them from remote, caching the first one
     *
     * @return Flow<List<AppConnection>?>, emitting null when there are no connections
     */
    suspend fun fetchConnectionsWithCache(): Flow<List<AppConnection>?> = flow {
        // Cached connections and their date are removed before the request, so if the call throws
        // or returns no body nothing stays cached, and with no body the flow completes without
        // emitting.
        cacheService.delete(APP_CONNECTIONS_CACHE)
        cacheService.delete(APP_CONNECTIONS_CACHE_DATE)

        val response = client.getApi().fetchConnections()
        response.body()?.let {
            if (it.count > 0) {
                // Only the first connection is cached while the full list is emitted; the branch
                // tests the response's count field rather than the list size.
                cacheService.save(APP_CONNECTIONS_CACHE, it.result[0])
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                // The in-memory date is set along with the stored formatted string.
                lastCachedAppConnectionsUpdateDate = Date()
                lastCachedAppConnectionsUpdateDate?.let { date ->
                    cacheService.save(APP_CONNECTIONS_CACHE_DATE, simpleDateFormat.format(date))
                }
                emit(it.result)
            } else {
                emit(null)
            }
        }
    }

    /**
     * Gets list of courses via cache, if there is no cache, it is expired or force is set, fetches it from remote
     *
     * @param force Boolean
     * @param appId String
     * @return Flow<List<Course>>
     */
    suspend fun fetchCoursesWithCache(force: Boolean = false, appId: String): Flow<List<Course>> = flow {
        // A cached list is used only when force is false and the courses date is fresh; otherwise,
        // or when nothing is cached, execution falls through to the network request.
        cacheService.getList(COURSES_CACHE, Course::class.java)?.let {
            if (!force && !areCoursesExpired()) {
                emit(it)
                // Returning here ends the flow after one emission, so the request below is
                // skipped.
                return@flow
            }
        }

        // A null body emits nothing and leaves the cache and date unchanged; exceptions from the
        // API call reach the collector.
        val response = client.getApi().fetchCourses(appId).body()
        response?.let {
            cacheService.save(COURSES_CACHE, it.courses)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            lastCachedCoursesUpdateDate = Date()
            lastCachedCoursesUpdateDate?.let { date ->
                cacheService.save(COURSES_CACHE_DATE, simpleDateFormat.format(date))
            }
            emit(it.courses)
        }
    }

    suspend fun fetchAdvisorWidgetWithCache(force: Boolean = false, appId: String): Flow<AdvisorResponse> = flow {
        cacheService.get(ADVISOR_WIDGET_CACHE, AdvisorResponse::class.java)?.let {
            // Inline form of the expiry rule used by the other checks: a missing date counts as
            // expired, and an age must exceed the rate to be stale.
            if (!force && !(lastCachedAdvisorWidgetUpdateDate?.let { date -> Date().time - date.time > cachedDataRefreshRate } ?: true)) {
                emit(it)
                return@flow
            }
        }

        val response = client.getApi().fetchAdvisorWidget(appId).body()
        response?.let {
            // The whole AdvisorResponse is stored, so a later cache hit emits the same type.
            cacheService.save(ADVISOR_WIDGET_CACHE, it)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            lastCachedAdvisorWidgetUpdateDate = Date()
            lastCachedAdvisorWidgetUpdateDate?.let { date ->
                cacheService.save(ADVISOR_WIDGET_CACHE_DATE, simpleDateFormat.format(date))
            }
            emit(it)
        }
    }

    suspend fun fetchSisWidgetWithCache(force: Boolean = false, appId: String): Flow<SisResponse> = flow {
        // Same cache-then-network order as fetchCoursesWithCache, keyed on the SIS widget entries.
        cacheService.get(SIS_WIDGET_CACHE, SisResponse::class.java)?.let {
            if (!force && !isSisExpired()) {
                emit(it)
                return@flow
            }
        }

        val response = client.getApi().fetchSisWidget(appId).body()
        response?.let {
            cacheService.save(SIS_WIDGET_CACHE, it)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            lastCachedSisWidgetUpdateDate = Date()
            lastCachedSisWidgetUpdateDate?.let { date ->
                cacheService.save(SIS_WIDGET_CACHE_DATE, simpleDateFormat.format(date))
            }
            emit(it)
        }
    }

    suspend fun fetchFinWidgetWithCache(force: Boolean = false, appId: String): Flow<FinResponse> = flow {
        // Same cache-then-network order, keyed on the financial widget entries.
        cacheService.get(FIN_WIDGET_CACHE, FinResponse::class.java)?.let {
            if (!force && !isFinExpired()) {
                emit(it)
                return@flow
            }
        }

        // No body means no emission and no change to the cache or the date.
        val response = client.getApi().fetchFinWidget(appId).body()
        response?.let {
            cacheService.save(FIN_WIDGET_CACHE, it)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            lastCachedFinWidgetUpdateDate = Date()
            lastCachedFinWidgetUpdateDate?.let { date ->
                cacheService.save(FIN_WIDGET_CACHE_DATE, simpleDateFormat.format(date))
            }
            emit(it)
        }
    }

    /**
     * Nulls every in-memory date, so the course, SIS, financial and advisor checks all report
     * expired until the next successful fetch, and writes null under the listed cache keys.
     */
    fun markCampusAppCacheExpired() {
        lastCachedAppConnectionsUpdateDate = null
        cacheService.save(APP_CONNECTIONS_CACHE_DATE, null)
        lastCachedCoursesUpdateDate = null
        cacheService.save(COURSES_CACHE_DATE, null)
        lastCachedAdvisorWidgetUpdateDate = null
        cacheService.save(ADVISOR_WIDGET_CACHE, null)
        lastCachedSisWidgetUpdateDate = null
        cacheService.save(SIS_WIDGET_CACHE, null)
        lastCachedFinWidgetUpdateDate = null
        cacheService.save(FIN_WIDGET_CACHE, null)
    }

    /**
     * Cache keys for each entry and its timestamp, plus the Remote Config key that supplies the
     * refresh interval in seconds.
     */
    companion object {
        private const val APP_CONNECTIONS_CACHE = "app_connections"
        private const val APP_CONNECTIONS_CACHE_DATE = "app_connections_date"
        private const val COURSES_CACHE = "courses"
        private const val COURSES_CACHE_DATE = "courses_date"
        private const val ADVISOR_WIDGET_CACHE = "advisor_widget"
        private const val ADVISOR_WIDGET_CACHE_DATE = "advisor_widget_date"
        private const val SIS_WIDGET_CACHE = "sis_widget"
        private const val SIS_WIDGET_CACHE_DATE = "sis_widget_date"
        private const val FIN_WIDGET_CACHE = "fin_widget"
        private const val FIN_WIDGET_CACHE_DATE = "fin_widget_date"
        private const val REFRESH_RATE_PARAM = "maxAgeUserProfile"
    }

}
