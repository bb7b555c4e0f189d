/*
 * Carries a nullable Int pk, so receivers must handle a missing id.
 */
package com.dorralia.raftr.events.home

class MarkTooltipViewedEvent(val pk: Int?)
