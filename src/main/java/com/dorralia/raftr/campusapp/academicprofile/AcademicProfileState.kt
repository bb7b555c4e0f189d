/*
 * Holds the results the academic profile screen can receive, one case for each kind of loaded
 * data.
 */
package com.dorralia.raftr.campusapp.academicprofile

import com.dorralia.raftr.campusapp.AdvisorResponse
import com.dorralia.raftr.campusapp.Course
import com.dorralia.raftr.campusapp.FinResponse
import com.dorralia.raftr.campusapp.SisResponse

/**
 * Because the class is sealed, a `when` over these four cases can be exhaustive without an else
 * branch.
 */
sealed class AcademicProfileState {
    data class CoursesLoaded(val courses: List<Course>) : AcademicProfileState()
    data class FinWidgetLoaded(val finWidget: FinResponse) : AcademicProfileState()
    data class AdvisorWidgetLoaded(val advisorWidget: AdvisorResponse) : AcademicProfileState()
    data class SisWidgetLoaded(val sisWidget: SisResponse) : AcademicProfileState()
}
