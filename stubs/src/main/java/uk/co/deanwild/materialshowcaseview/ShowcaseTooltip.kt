// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which the registry
// doesn't serve.
package uk.co.deanwild.materialshowcaseview

import android.content.Context
import android.view.View

/** The view a [MaterialShowcaseView] shows beside its target. */
class ShowcaseTooltip private constructor() {
    var contentView: View? = null
        private set

    fun customView(view: View): ShowcaseTooltip {
        contentView = view
        return this
    }

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun build(context: Context): ShowcaseTooltip = ShowcaseTooltip()
    }
}
