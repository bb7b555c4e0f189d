/*
 * Has no state of its own.
 */
package com.dorralia.raftr.events.userprofile

class OpenLinkedinEvent
