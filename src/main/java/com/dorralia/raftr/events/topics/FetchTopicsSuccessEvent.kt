/*
 * Holds a non-null List of Topic values.
 */
package com.dorralia.raftr.events.topics

import com.dorralia.raftr.api.entities.Topic

class FetchTopicsSuccessEvent(val topics: List<Topic>)
