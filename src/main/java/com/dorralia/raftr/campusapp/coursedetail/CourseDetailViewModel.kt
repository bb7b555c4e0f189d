/*
 * Exposes course detail state to the UI as read-only LiveData, with a repository supplied through
 * the constructor.
 */
package com.dorralia.raftr.campusapp.coursedetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorralia.raftr.base.BaseViewModel

class CourseDetailViewModel(
	private val repository: CourseDetailRepository
) : BaseViewModel() {

	/**
	 * The mutable holder stays private so only this view model can change it. It starts empty, so
	 * observers receive nothing until a value is set.
	 */
	private val _liveData = MutableLiveData<CourseDetailState>()
	val state: LiveData<CourseDetailState> = _liveData
}
