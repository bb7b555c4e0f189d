/*
 * Takes one Int constructor argument named imageField.
 */
package com.dorralia.raftr.events.raftsettings

class OpenGalleryForRaftEvent(imageField: Int)
