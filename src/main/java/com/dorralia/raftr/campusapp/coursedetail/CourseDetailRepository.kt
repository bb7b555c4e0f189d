/*
 * Wraps a CourseDetailClient that is supplied through the constructor.
 */
package com.dorralia.raftr.campusapp.coursedetail

class CourseDetailRepository(private val client: CourseDetailClient) {
}
