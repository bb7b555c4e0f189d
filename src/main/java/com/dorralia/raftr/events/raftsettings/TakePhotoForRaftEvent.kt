/*
 * Constructed from one Int argument named imageField, like EditPhotoForRaftEvent.
 */
package com.dorralia.raftr.events.raftsettings

class TakePhotoForRaftEvent(imageField: Int)
