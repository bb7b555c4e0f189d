/*
 * Carries one SortBy value, a type nested in SortOrderSheetFragment.
 */
package com.dorralia.raftr.events.members

import com.dorralia.raftr.views.SortOrderSheetFragment

class SortMembersEvent(val sortBy: SortOrderSheetFragment.SortBy)
