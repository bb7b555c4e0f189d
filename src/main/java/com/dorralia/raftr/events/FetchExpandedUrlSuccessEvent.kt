package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.ShortUrlResult

/**
 * response holds the short url asked for and the url it expands to.
 */
class FetchExpandedUrlSuccessEvent(val response: ShortUrlResult)
