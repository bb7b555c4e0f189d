/*
 * Captures the generic List of WildcardEntity type so Gson can deserialize it.
 */
package com.dorralia.raftr.repository.post

import com.google.gson.reflect.TypeToken
import com.dorralia.raftr.api.entities.WildcardEntity

internal class WildcardListTypeToken: TypeToken<List<WildcardEntity>>()
