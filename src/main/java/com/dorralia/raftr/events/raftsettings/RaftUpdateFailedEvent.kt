/*
 * Carries a nullable errorMessage String that is fixed at construction.
 */
package com.dorralia.raftr.events.raftsettings

class RaftUpdateFailedEvent(val errorMessage: String?)
