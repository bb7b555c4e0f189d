/*
 * Constructed from a single Int argument named imageField.
 */
package com.dorralia.raftr.events.raftsettings

class EditPhotoForRaftEvent(imageField: Int)
