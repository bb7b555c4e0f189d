/*
 * Carries a single Company reference that may be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.profile.Company

class SearchCompanySelectedEvent(val company: Company?)
