package com.dorralia.raftr.events.userprofile

class EditClassYearEvent(classYear: Int)
