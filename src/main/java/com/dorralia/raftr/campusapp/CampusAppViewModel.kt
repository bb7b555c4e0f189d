/*
 * Exposes campus state as read-only LiveData, so only this view model can change the private
 * mutable holder behind it.
 */
package com.dorralia.raftr.campusapp

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorralia.raftr.base.BaseViewModel

class CampusAppViewModel(private val repository: CampusAppRepository) : BaseViewModel() {

    private val _liveData = MutableLiveData<CampusAppState>()
    val state: LiveData<CampusAppState>
        get() = _liveData


}
