/*
 * Carries one DateFilter value, a type nested in EventDateFilterBottomSheetFragment.
 */
package com.dorralia.raftr.events.eventsmap

import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment

class DateFilterSelectedEvent(val filter: EventDateFilterBottomSheetFragment.DateFilter)
