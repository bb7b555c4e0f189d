/*
 * Has no payload, so only its type carries meaning.
 */
package com.dorralia.raftr.events.raftmembers

class RestrictChangeSuccessEvent
