/*
 * Holds no data and takes no constructor arguments.
 */
package com.dorralia.raftr.events.raftsettings

class EditRaftWelcomeMessageEvent
