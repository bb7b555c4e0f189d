/*
 * States of the advisor detail screen; its one state carries the loaded advisor widget.
 */
package com.dorralia.raftr.campusapp.advisordetail

import com.dorralia.raftr.campusapp.AdvisorResponse

sealed class AdvisorDetailState {
    class AdvisorWidgetLoaded(val advisorWidget: AdvisorResponse) : AdvisorDetailState()
}
