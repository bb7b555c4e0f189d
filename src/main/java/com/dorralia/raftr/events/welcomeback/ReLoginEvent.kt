/*
 * Declares no members and holds no data.
 */
package com.dorralia.raftr.events.welcomeback

class ReLoginEvent
