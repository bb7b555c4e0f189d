/*
 * Has no properties, so every instance carries the same information.
 */
package com.dorralia.raftr.events.raftinfo

class MyCurrentLocationClickedEvent
