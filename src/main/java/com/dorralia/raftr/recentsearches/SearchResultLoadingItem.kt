/*
 * Delegates entirely to ColumnLoadingMoreItem and adds nothing of its own.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.runtime.Composable
import com.dorralia.raftr.composeutils.ColumnLoadingMoreItem

@Composable
fun SearchResultLoadingItem() {
    ColumnLoadingMoreItem()
}
