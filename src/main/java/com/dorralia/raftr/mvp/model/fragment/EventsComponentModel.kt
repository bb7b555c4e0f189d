/*
 * Backs an events screen. It collects the days on which posts start, pages through suggested
 * locations and filter topics from the API, and asks Google Places for autocomplete predictions
 * and the current place. Every result leaves as a bus event. Each paged list keeps a page counter
 * and a has-more flag. Callers reset it before a first load and then call the fetch again for each
 * further page. The flag follows whether the response carries a next link. The Places client is
 * created on first use and reused after that, and one autocomplete session token serves every
 * findPlaces call.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.eventscomponent.GetTopicsForEventsSuccessEvent
import com.dorralia.raftr.events.filtertopics.GetTopicFailedEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesFailedEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesResultEvent
import com.dorralia.raftr.events.placeselector.PredictionsResultEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsPageSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestedLocationsFailedEvent
import com.dorralia.raftr.storage.RaftrData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import timber.log.Timber

class EventsComponentModel : BaseFragmentModel() {
  private var topicsPage = 1
  private var locationsPage = 1
  private val autocompleteToken: AutocompleteSessionToken
  /**
   * Starts false, unlike hasMoreTopics, so getSuggestedLocations does nothing until
   * resetLocationsPagination has been called.
   */
  private var hasMoreLocations: Boolean = false
  private var hasMoreTopics: Boolean = true
  private var placesClient: PlacesClient? = null
  /**
   * Filled only by initDaysArray, so reading it before that call throws.
   */
  lateinit var days: IntArray
    private set

  override fun getOwnProfile(): Profile = raftrData.ownProfile

  val sharedPreferences: RaftrData
    get() = raftrData

  init {
    autocompleteToken = AutocompleteSessionToken.newInstance()
  }


  /**
   * Keeps the distinct day-of-month values of each post's event start, in first-seen order. For
   * example, starts on the 3rd, 5th and 3rd give [3, 5], and an empty list gives an empty array.
   * Only the day of month is compared, so the 3rd of two different months becomes one entry.
   */
  fun initDaysArray(posts: List<Post>) {
    val daysCount = mutableListOf<Int>()
    val calendar = Calendar.getInstance()
    for (post in posts) {
      calendar.time = post.event.startDate
      val day = calendar[Calendar.DAY_OF_MONTH]
      if (!daysCount.contains(day)) {
        daysCount.add(day)
      }
    }
    days = IntArray(daysCount.size)
    var i = 0
    for (day in daysCount) {
      days[i] = day
      i++
    }
  }

  fun resetLocationsPagination() {
    hasMoreLocations = true
    locationsPage = 1
  }

  fun getSuggestedLocations() {
      if (!hasMoreLocations) {
        return
      }
      compositeSubscription.add(RaftrApiService.getInstance()
          .getSuggestedLocations(locationsPage, LIMIT)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(object : CustomDisposableObserver<PagedResult<CommunityLocation>>() {
            override fun onError(e: Throwable) {
              Timber.e(e)
              bus.post(SuggestedLocationsFailedEvent())
            }

            override fun onNext(response: PagedResult<CommunityLocation>) {
              // The page number tells listeners whether this is a first page or a continuation.
              if (locationsPage == 1) {
                bus.post(SuggestLocationsSuccessEvent(response.result))
              } else {
                bus.post(SuggestLocationsPageSuccessEvent(response.result))
              }
              // The counter advances only on success, so after a failure the next call asks for
              // the same page again.
              locationsPage++
              hasMoreLocations = response.links.next != null
            }
          }))
    }

  private fun initPlaces(activity: BaseActivity) {
    if (placesClient == null) {
      placesClient = Places.createClient(activity)
    }
  }

  fun findPlaces(activity: BaseActivity, query: String?) {
    initPlaces(activity)
    // Every query reuses the single token created in init rather than starting a new session.
    val request = FindAutocompletePredictionsRequest.builder()
        .setSessionToken(autocompleteToken)
        .setQuery(query)
        .build()
    // Failures are only logged, and only for ApiException, so listeners receive no event when a
    // search fails.
    placesClient!!.findAutocompletePredictions(request).addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
      bus.post(PredictionsResultEvent(response.autocompletePredictions))
    }.addOnFailureListener { exception: Exception ->
      if (exception is ApiException) {
        Log.e("Raftr", "Place not found: " + exception.statusCode)
      }
    }
  }

  fun getCurrentPlace(activity: BaseActivity?) {
    // activity must not be null, because !! throws before any request is made.
    initPlaces(activity!!)
    // Only these four fields are requested, so other Place properties in the returned likelihoods
    // are not filled in.
    val placeFields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)
    val request = FindCurrentPlaceRequest.builder(placeFields).build()
    placesClient!!.findCurrentPlace(request).addOnCompleteListener { task: Task<FindCurrentPlaceResponse> ->
        if (task.isSuccessful) {
          val response = task.result
          bus.post(CurrentPlacesResultEvent(response.placeLikelihoods))
        } else {
          val exception = task.exception
          // A failure that is not an ApiException posts nothing, so listeners wait without a
          // result.
          if (exception is ApiException) {
            Timber.e("Place not found: " + exception.statusCode)
            bus.post(CurrentPlacesFailedEvent(exception.message))
          }
        }
    }
  }

  fun resetTopicsPagination() {
    hasMoreTopics = true
    topicsPage = 1
  }

  fun getPostTopics() {
    if (!hasMoreTopics) {
      return
    }
    compositeSubscription.add(RaftrApiService.getInstance()
        .getFilterTopics(topicsPage)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : CustomDisposableObserver<PagedResult<Topic>>() {
          // This failure is not logged. Only the message travels in GetTopicFailedEvent, and it
          // may be null.
          override fun onError(e: Throwable) {
            bus.post(GetTopicFailedEvent(e.message))
          }

          override fun onNext(response: PagedResult<Topic>) {
            hasMoreTopics = response.links.next != null
            topicsPage++
            bus.post(GetTopicsForEventsSuccessEvent(response.result))
          }
        }))
  }

  companion object {
    /**
     * Page size sent only with suggested-location requests.
     */
    private const val LIMIT = 20
  }
}
