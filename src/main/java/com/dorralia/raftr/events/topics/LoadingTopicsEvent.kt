/*
 * Carries one Boolean, isLoading, fixed at construction.
 */
package com.dorralia.raftr.events.topics

class LoadingTopicsEvent(val isLoading: Boolean)
