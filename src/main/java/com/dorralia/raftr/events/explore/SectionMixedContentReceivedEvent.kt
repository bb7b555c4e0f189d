/*
 * The list is typed MutableList, so any holder of the event can change it in place.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.WildcardEntity

class SectionMixedContentReceivedEvent(val content: MutableList<WildcardEntity>)
