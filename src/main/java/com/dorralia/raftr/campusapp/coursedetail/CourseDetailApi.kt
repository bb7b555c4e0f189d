package com.dorralia.raftr.campusapp.coursedetail

/** The course detail service; the screen reads the course it is given, so no call is made yet. */
interface CourseDetailApi
