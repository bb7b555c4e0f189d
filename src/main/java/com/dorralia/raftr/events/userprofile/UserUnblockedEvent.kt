/*
 * An empty type that takes no arguments.
 */
package com.dorralia.raftr.events.userprofile

class UserUnblockedEvent
