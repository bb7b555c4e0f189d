package com.dorralia.raftr.events.profile

import java.io.Serializable

class ShowSearchResultsJobFilterEvent(val filterType: Int, val displayName: String?) {

    /** The same filter as one argument for the search results destination. */
    val jobFilter: JobFilter get() = JobFilter(filterType, displayName)

    data class JobFilter(val filterType: Int, val displayName: String?) : Serializable
}
