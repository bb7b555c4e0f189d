/*
 * Carries one non-null String, network, that is read-only.
 */
package com.dorralia.raftr.events.userprofile

class EditSocialNetworkEvent(val network: String)
