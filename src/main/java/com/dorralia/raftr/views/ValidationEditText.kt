package com.dorralia.raftr.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Bus
import javax.inject.Inject

/** An edit text that has the app's event bus, set by its injector when created. */
class ValidationEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatEditText(context, attrs) {

    @JvmField
    @Inject
    var bus: Bus? = null

    init {
        ValidationEditText_MembersInjector.injectBus(this, BusProvider.getInstance())
    }
}
