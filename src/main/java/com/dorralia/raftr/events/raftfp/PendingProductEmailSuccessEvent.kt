/*
 * Wraps the non-null PendingProductEmailResponse passed to its constructor.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.PendingProductEmailResponse

class PendingProductEmailSuccessEvent(val response: PendingProductEmailResponse)
