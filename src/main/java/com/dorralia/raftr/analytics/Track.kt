package com.dorralia.raftr.analytics

/**
 * One analytics event: its name, the properties recorded with it and the extra params that go to
 * the user-level destination.
 */
open class Track(val event: String) {

    val properties: MutableMap<String, Any?> = LinkedHashMap()
    val params: MutableMap<String, Any?> = LinkedHashMap()

    fun addProperties(key: String, value: Any?) {
        properties[key] = value
    }

    fun addParam(key: String, value: Any?) {
        params[key] = value
    }
}
