package com.dorralia.raftr.events.userprofile

class EditSocialNetworkEvent(network: String)
