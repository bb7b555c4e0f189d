/*
 * setTaskCompleted calls the complete or incomplete endpoint on a main-thread scope and answers on
 * the bus. Success posts TaskCompletionChanged; any other outcome posts TaskCompletionFailed with
 * the error's message, or null. clearDisposable cancels requests still running, so none of them
 * posts an answer after it.
 */
package com.dorralia.raftr.listItem

import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.isolatedview.IsolatedViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** Marks a task done or not done for the signed-in user and reports it on the bus. */
class ListItemModel : BaseFragmentModel() {

    class ListItemReceived(val item: ListItem)
    class TaskCompletionChanged(val itemPk: Int, val completed: Boolean)
    class TaskCompletionFailed(val message: String?)

    private val client = IsolatedViewClient()
    /**
     * SupervisorJob keeps one failed request from cancelling the others, and cancelChildren below
     * leaves the scope usable for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun setTaskCompleted(itemPk: Int, completed: Boolean) {
        scope.launch {
            val response = raftrCall {
                if (completed) client.api.markTaskCompleted(itemPk.toString())
                else client.api.markTaskIncomplete(itemPk.toString())
            }
            // The requested flag is echoed back with the pk, so the presenter takes its new state
            // from the answer and not from its own guess.
            when (response) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> bus.post(TaskCompletionChanged(itemPk, completed))
                is RaftrResponse.Error -> bus.post(TaskCompletionFailed(response.message))
                else -> bus.post(TaskCompletionFailed(null))
            }
        }
    }

    override fun clearDisposable() {
        super.clearDisposable()
        scope.coroutineContext.cancelChildren()
    }
}
