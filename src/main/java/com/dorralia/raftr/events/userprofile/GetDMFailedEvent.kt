/*
 * Has no fields and is identified by class alone.
 */
package com.dorralia.raftr.events.userprofile

class GetDMFailedEvent
