package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.profile.CareerInfo

/**
 * Holds career info; the type allows null to be passed here.
 */
class EditCareerClickEvent(val careerInfo: CareerInfo?)
