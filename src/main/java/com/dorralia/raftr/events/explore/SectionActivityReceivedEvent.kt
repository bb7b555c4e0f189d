/*
 * Carries a non-null list of Activity entries, which may be empty.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Activity

class SectionActivityReceivedEvent(val activity: List<Activity>)
