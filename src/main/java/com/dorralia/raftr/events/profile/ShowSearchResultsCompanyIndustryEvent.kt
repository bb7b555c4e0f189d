package com.dorralia.raftr.events.profile

import java.io.Serializable

class ShowSearchResultsCompanyIndustryEvent(
    val filterType: Int,
    val pk: Int,
    val diplayName: String?,
) {
    /** The same filter as one argument for the search results destination. */
    val companyIndustry: CompanyIndustryFilter get() = CompanyIndustryFilter(filterType, pk, diplayName)

    data class CompanyIndustryFilter(val filterType: Int, val pk: Int, val displayName: String?) : Serializable
}
