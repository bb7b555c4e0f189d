/*
 * Constructed from a nullable List of Attachment argument named files.
 */
package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.Attachment

class DMFilesReceivedEvent(files: List<Attachment>?)
