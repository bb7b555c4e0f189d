package com.dorralia.raftr.adapters

import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.events.search.SearchCompanySelectedEvent

/** Company names to choose one from; choosing posts SearchCompanySelectedEvent. */
class SearchCompanyAdapter(items: List<Company>, showRadio: Boolean) :
    SearchChoiceAdapter<Company>(items, showRadio, { it.displayName }, { it.pk }, { SearchCompanySelectedEvent(it) })
