package com.dorralia.raftr.isolatedview

import android.content.res.Resources
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.common.ListSubtype

fun getListDefaultIcon(list: ContentList): Int {
    return when (list.listType) {
        ListSubtype.Directory.id -> R.drawable.ic_members_solid
        else -> R.drawable.ic_list_solid
    }
}

fun getListItemsCountLabel(list: ContentList, resources: Resources): String {
    // A task count wins over the list type: a Directory list with tasks shows the tasks label.
    if (list.taskCount > 0) {
        val tasksCount = list.taskCount
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        return resources.getQuantityString(R.plurals.tasks_count, tasksCount, tasksCount)
    }
    return when (list.listType) {
        ListSubtype.Directory.id -> {
            val itemsCount = list.itemCount
            return resources.getQuantityString(
                R.plurals.people_count,
                itemsCount,
                itemsCount
            )
        }
        else -> {
            val itemsCount = list.itemCount
            return resources.getQuantityString(R.plurals.items_count, itemsCount, itemsCount)
        }
    }
}
