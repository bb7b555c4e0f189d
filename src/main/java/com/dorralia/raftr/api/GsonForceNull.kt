package com.dorralia.raftr.api

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * A field value that is written as its [value], and as an explicit JSON `null` when [value] is
 * null (Gson leaves null fields out otherwise). A null wrapper leaves the field out.
 */
class GsonForceNull<T>(val value: T?) {

    companion object {
        @JvmField
        val FACTORY: TypeAdapterFactory = wrapperFactory(GsonForceNull::class.java, { GsonForceNull(it) }) { it.value to true }
    }
}

/**
 * Builds the adapter factory for a value wrapper: [unwrap] gives the inner value and whether a null
 * one is written as an explicit `null`.
 */
internal fun <W : Any> wrapperFactory(
    wrapperClass: Class<*>,
    wrap: (Any?) -> W,
    unwrap: (W) -> Pair<Any?, Boolean>
): TypeAdapterFactory = object : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != wrapperClass) return null
        val innerType: Type = (type.type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
        val inner = gson.getAdapter(TypeToken.get(innerType)) as TypeAdapter<Any?>
        return object : TypeAdapter<W>() {
            override fun write(out: JsonWriter, wrapper: W?) {
                if (wrapper == null) {
                    out.nullValue()
                    return
                }
                val (value, forceNull) = unwrap(wrapper)
                if (value == null && forceNull) {
                    val serializeNulls = out.serializeNulls
                    out.serializeNulls = true
                    out.nullValue()
                    out.serializeNulls = serializeNulls
                } else {
                    inner.write(out, value)
                }
            }

            override fun read(reader: JsonReader): W = wrap(inner.read(reader))
        } as TypeAdapter<T>
    }
}
