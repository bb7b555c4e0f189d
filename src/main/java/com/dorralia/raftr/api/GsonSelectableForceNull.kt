package com.dorralia.raftr.api

import com.google.gson.TypeAdapterFactory

/**
 * Like [GsonForceNull], but a null [value] is written as an explicit `null` only when [forceNull]
 * is true; otherwise the field is left out.
 */
class GsonSelectableForceNull<T>(val value: T?, val forceNull: Boolean = false) {

    companion object {
        @JvmField
        val FACTORY: TypeAdapterFactory =
            wrapperFactory(GsonSelectableForceNull::class.java, { GsonSelectableForceNull(it, false) }) { it.value to it.forceNull }
    }
}
