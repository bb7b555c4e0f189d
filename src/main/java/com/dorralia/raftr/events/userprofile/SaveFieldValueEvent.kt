package com.dorralia.raftr.events.userprofile

class SaveFieldValueEvent(value: String)
