/*
 * Has no properties or constructor arguments and is identified only by its class.
 */
package com.dorralia.raftr.events.profile

class HometownLocationClickedEvent
