/*
 * Sets the chosen filter on the view model, then the fragment's label.
 */
package com.dorralia.raftr.home.ui

internal class HomeFilterChosenAction(private val fragment: HomeFragment) : (
    Int
) -> Unit {
    override fun invoke(filter: Int) {
        fragment.viewModel.setFilterBy(filter)
        fragment.setFilterLabel(filter)
    }
}
