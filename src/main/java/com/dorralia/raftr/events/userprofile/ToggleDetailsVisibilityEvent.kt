/*
 * Carries one Boolean, isDetailsVisible, that is read-only.
 */
package com.dorralia.raftr.events.userprofile

class ToggleDetailsVisibilityEvent(val isDetailsVisible: Boolean)
