/*
 * Holds no fields, so it does not say which community became active.
 */
package com.dorralia.raftr.events.home

class ChangeActiveCommunitySuccessEvent
