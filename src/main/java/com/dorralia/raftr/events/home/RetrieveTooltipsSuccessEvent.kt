/*
 * Carries one non-null Tooltip object, not a list.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Tooltip

class RetrieveTooltipsSuccessEvent(val tooltip: Tooltip)
