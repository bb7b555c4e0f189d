/*
 * Holds a nullable List of Company values.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.profile.Company

class SearchCompaniesSuccessEvent(val companies: List<Company>?)
