/*
 * Carries the refreshed Poll, non-null.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Poll

class RefreshHomePollPostEvent(val poll: Poll)
