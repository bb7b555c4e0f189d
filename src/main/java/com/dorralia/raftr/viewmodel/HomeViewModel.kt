package com.dorralia.raftr.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped holder of profile field values saved on one screen, keyed by field name
 * ("Phone", ...).
 */
class HomeViewModel : ViewModel() {
    private val _fieldValues = MutableLiveData<Map<String, Any?>>(emptyMap())

    fun setFieldValue(field: String, value: Any?) {
        _fieldValues.value = _fieldValues.value.orEmpty() + (field to value)
    }
}
