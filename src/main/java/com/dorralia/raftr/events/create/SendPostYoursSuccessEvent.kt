package com.dorralia.raftr.events.create

import com.dorralia.raftr.api.entities.Post

class SendPostYoursSuccessEvent(val post: Post?)
