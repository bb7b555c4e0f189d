/*
 * States of the financial detail screen; its one state carries the loaded financial widget.
 */
package com.dorralia.raftr.campusapp.financialdetail

import com.dorralia.raftr.campusapp.FinResponse

sealed class FinancialDetailState {
    class FinancialDetailWidgetLoaded(val financialDetail: FinResponse) : FinancialDetailState()
}
