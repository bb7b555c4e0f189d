package com.dorralia.raftr.common.extensions

import android.content.Intent
import android.os.Build
import android.os.Bundle
import java.io.Serializable

/** The Serializable stored under [key], if it is a [clazz]. */
fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializable(key, clazz)
    else @Suppress("DEPRECATION") getSerializable(key)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }

/** The Serializable extra stored under [key], if it is a [clazz]. */
fun <T : Serializable> Intent.getSerializableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializableExtra(key, clazz)
    else @Suppress("DEPRECATION") getSerializableExtra(key)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }
