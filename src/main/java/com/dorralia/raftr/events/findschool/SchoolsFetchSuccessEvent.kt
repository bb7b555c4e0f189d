/*
 * Carries a non-null list of Community entries, which may be empty.
 */
package com.dorralia.raftr.events.findschool

import com.dorralia.raftr.api.entities.profile.Community

class SchoolsFetchSuccessEvent(val communities: List<Community>)
