package com.dorralia.raftr.composeutils

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

private const val LOAD_MORE_THRESHOLD = 3

/**
 * A column of [list] that calls [loadMore] when it is scrolled to within a few rows of its end.
 * While [showBottomLoading], a progress row closes the list; an empty list shows [emptyContent].
 */
@Composable
fun <T> EndlessLazyColumn(
    list: List<T>,
    keyProvider: (T) -> Any,
    itemContent: @Composable (T) -> Unit,
    loadMore: () -> Unit,
    modifier: Modifier = Modifier,
    showBottomLoading: Boolean = false,
    emptyContent: @Composable () -> Unit = {},
) {
    val state = rememberLazyListState()
    val reachedEnd by remember(list) {
        derivedStateOf {
            val lastVisible = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            list.isNotEmpty() && lastVisible >= list.size - LOAD_MORE_THRESHOLD
        }
    }
    LaunchedEffect(state, list) {
        snapshotFlow { reachedEnd }.collect { if (it) loadMore() }
    }

    LazyColumn(modifier = modifier, state = state) {
        if (list.isEmpty() && !showBottomLoading) {
            item { emptyContent() }
        }
        items(list, key = keyProvider) { itemContent(it) }
        if (showBottomLoading) {
            item { ColumnLoadingMoreItem() }
        }
    }
}

/** The same column, for callers that name the key selector and row content differently. */
@Composable
fun <T> EndlessLazyColumn(
    list: List<T>,
    idSelector: (T) -> Any,
    item: @Composable (T) -> Unit,
    loadMore: () -> Unit,
    modifier: Modifier = Modifier,
) = EndlessLazyColumn(list, keyProvider = idSelector, itemContent = item, loadMore = loadMore, modifier = modifier)
