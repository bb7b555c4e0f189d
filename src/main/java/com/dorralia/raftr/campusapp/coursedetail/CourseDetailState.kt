package com.dorralia.raftr.campusapp.coursedetail

/** States of the course detail screen; none is emitted yet. */
sealed class CourseDetailState
