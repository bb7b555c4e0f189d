/*
 * Carries a List of Community that may be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.profile.Community

class SearchCommunitiesSuccessEvent(val communities: List<Community>?)
