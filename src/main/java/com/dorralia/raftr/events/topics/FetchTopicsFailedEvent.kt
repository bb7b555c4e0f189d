/*
 * Carries a nullable errorMessage String that is read-only.
 */
package com.dorralia.raftr.events.topics

class FetchTopicsFailedEvent(val errorMessage: String?)
