package com.dorralia.raftr.adapters

import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.events.search.SearchIndustrySelectedEvent

/** Industry names to choose one from; choosing posts SearchIndustrySelectedEvent. */
class SearchIndustryAdapter(items: List<Industry>, showRadio: Boolean) :
    SearchChoiceAdapter<Industry>(items, showRadio, { it.displayName }, { it.pk }, { SearchIndustrySelectedEvent(it) })
