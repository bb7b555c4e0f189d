/*
 * Carries a non-null list of Topic entries, which may be empty.
 */
package com.dorralia.raftr.events.filtertopics

import com.dorralia.raftr.api.entities.Topic

class GetTopicsSuccessEvent(val topics: List<Topic>)
