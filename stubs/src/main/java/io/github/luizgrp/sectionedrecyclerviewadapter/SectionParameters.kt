// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which the registry doesn't serve.
package io.github.luizgrp.sectionedrecyclerviewadapter

import androidx.annotation.LayoutRes

/** The layouts a [Section] inflates; a section without a header layout shows none. */
class SectionParameters private constructor(
    @LayoutRes val itemResourceId: Int?,
    @LayoutRes val headerResourceId: Int?
) {
    class Builder internal constructor() {
        private var itemResourceId: Int? = null
        private var headerResourceId: Int? = null

        fun itemResourceId(@LayoutRes id: Int): Builder = apply { itemResourceId = id }

        fun headerResourceId(@LayoutRes id: Int): Builder = apply { headerResourceId = id }

        fun build(): SectionParameters = SectionParameters(itemResourceId, headerResourceId)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
