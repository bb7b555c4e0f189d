/*
 * Carries no data beyond its own type and takes no constructor arguments.
 */
package com.dorralia.raftr.events.profile

class HometownClickEvent
