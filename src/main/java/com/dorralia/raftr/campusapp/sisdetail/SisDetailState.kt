/*
 * States of the student-information detail screen; its one state carries the loaded widget.
 */
package com.dorralia.raftr.campusapp.sisdetail

import com.dorralia.raftr.campusapp.SisResponse

sealed class SisDetailState {
    class SisDetailWidgetLoaded(val sisWidget: SisResponse) : SisDetailState()
}
