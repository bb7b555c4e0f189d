/*
 * Carries the pk as a String alongside the full post it identifies.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Post

class ConfirmPostDeleteEvent(val pk: String, val post: Post)
