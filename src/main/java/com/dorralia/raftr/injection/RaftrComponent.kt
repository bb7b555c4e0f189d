package com.dorralia.raftr.injection

import com.dorralia.raftr.adapters.EventsSection
import com.dorralia.raftr.adapters.EventsSection_MembersInjector
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BaseActivity_MembersInjector
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.base.BaseFragmentModel_MembersInjector
import com.dorralia.raftr.base.BaseModel
import com.dorralia.raftr.base.BaseModel_MembersInjector
import com.dorralia.raftr.base.BaseRaftrActivity
import com.dorralia.raftr.base.BaseRaftrActivity_MembersInjector
import com.dorralia.raftr.base.BaseRaftrAdapter
import com.dorralia.raftr.base.BaseRaftrAdapter_MembersInjector
import com.dorralia.raftr.base.BaseRaftrFragment
import com.dorralia.raftr.base.BaseRaftrFragment_MembersInjector
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Bus
import org.koin.core.context.GlobalContext

/**
 * Fills the @Inject fields of the app's base classes by hand, with the app's one RaftrData (the
 * Koin single, looked up on first use since the component exists before Koin starts) and the one
 * bus. The Application creates it once and hands it out.
 */
class RaftrComponent {

    private val raftrData: RaftrData by lazy { GlobalContext.get().get<RaftrData>() }
    private val bus: Bus = BusProvider.getInstance()

    fun inject(activity: BaseActivity) = BaseActivity_MembersInjector.injectRaftrData(activity, raftrData)

    fun inject(activity: BaseRaftrActivity) {
        BaseRaftrActivity_MembersInjector.injectRaftrData(activity, raftrData)
        BaseRaftrActivity_MembersInjector.injectBus(activity, bus)
    }

    fun inject(model: BaseFragmentModel) = BaseFragmentModel_MembersInjector.injectRaftrData(model, raftrData)

    fun inject(model: BaseModel) = BaseModel_MembersInjector.injectRaftrData(model, raftrData)

    fun inject(adapter: BaseRaftrAdapter) {
        BaseRaftrAdapter_MembersInjector.injectBus(adapter, bus)
        BaseRaftrAdapter_MembersInjector.injectRaftrData(adapter, raftrData)
    }

    fun inject(fragment: BaseRaftrFragment) {
        BaseRaftrFragment_MembersInjector.injectBus(fragment, bus)
        BaseRaftrFragment_MembersInjector.injectRaftrData(fragment, raftrData)
    }

    fun inject(section: EventsSection) = EventsSection_MembersInjector.injectRaftrData(section, raftrData)
}
