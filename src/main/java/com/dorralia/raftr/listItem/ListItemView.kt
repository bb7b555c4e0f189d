/*
 * Holds five tap callbacks, which do nothing until the presenter sets them; they are bound to the
 * buttons once, at construction. showItem fills every field through setText, which hides a view
 * whose text is null or empty. It also chooses which buttons to show from the item's task flag and
 * the flags passed in. setCompleted changes only the label of the complete button.
 */
package com.dorralia.raftr.listItem

import android.view.View
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentListItemBinding
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp
import java.text.DateFormat

/** Shows one entry of a list (item, task, person or place); taps go to the presenter's callbacks. */
class ListItemView(
    val listItemFragment: ListItemFragment,
    rootView: View,
    private val binding: FragmentListItemBinding
) : BaseFragmentView(listItemFragment, rootView) {

    /**
     * Read at tap time, so a callback replaced later takes effect without rebinding the listener.
     */
    var onCompleteClicked: () -> Unit = {}
    var onAddressClicked: () -> Unit = {}
    var onRaftClicked: () -> Unit = {}
    var onTaskMembersClicked: () -> Unit = {}
    var onProfileClicked: () -> Unit = {}

    init {
        binding.backButton.setOnClickListener { listItemFragment.requireActivity().onBackPressedDispatcher.onBackPressed() }
        binding.completeButton.setOnClickListener { onCompleteClicked() }
        binding.itemAddress.setOnClickListener { onAddressClicked() }
        binding.raftName.setOnClickListener { onRaftClicked() }
        binding.taskMembersButton.setOnClickListener { onTaskMembersClicked() }
        binding.viewProfileButton.setOnClickListener { onProfileClicked() }
    }

    /**
     * [isPostCreator] may see who completed a task; a person linked to a profile gets a link to
     * it.
     */
    fun showItem(item: ListItem, raft: Raft?, contentList: ContentList?, isPostCreator: Boolean, hasProfile: Boolean) {
        val context = binding.root.context
        // When there is no image, the video's thumbnail is used.
        val imageUrl = item.image?.url ?: item.video?.thumbnail?.url
        binding.itemImage.visibility = if (imageUrl == null) View.GONE else View.VISIBLE
        loadUsingSharp(imageUrl, binding.itemImage, R.dimen.sharp_feed_raft_image, context)

        val name = item.title ?: item.name
        // listOfNotNull drops missing parts before joining: with no prefix and the name Milk the
        // title is Milk, not null Milk. If both are null, the text is empty and the view hides.
        setText(binding.itemTitle, listOfNotNull(item.prefix, name).joinToString(" "))
        setText(binding.itemSubtitle, listOfNotNull(item.personTitle, item.department).joinToString(" · "))
        setText(binding.raftName, raft?.name ?: contentList?.title)
        setText(binding.itemDescription, item.description)
        setText(binding.itemUrl, item.url)
        setText(binding.itemEmail, item.email)
        setText(binding.itemPhone, item.phone)
        // Address title and address go on separate lines, and either one may be missing.
        setText(binding.itemAddress, listOfNotNull(item.addressTitle, item.address?.address).joinToString("\n"))
        // Medium date with short time in the device locale, placed inside the due_date string; no
        // deadline hides the view.
        setText(binding.taskDeadline, item.deadlineDateUTC?.let {
            context.getString(R.string.due_date, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it))
        })

        binding.viewProfileButton.visibility = if (hasProfile) View.VISIBLE else View.GONE
        binding.completeButton.visibility = if (item.isTask) View.VISIBLE else View.GONE
        // This button needs both a task and the post's creator.
        binding.taskMembersButton.visibility = if (item.isTask && isPostCreator) View.VISIBLE else View.GONE
        // The initial label comes from the item; later changes come only through setCompleted.
        setCompleted(item.isCompletedByMe)
    }

    fun setCompleted(completed: Boolean) {
        binding.completeButton.setText(if (completed) R.string.mark_as_not_done else R.string.mark_as_done)
    }

    fun showError(message: String?) {
        // Uses the default message when the failure carried none.
        ViewUtils.showErrorDialog(listItemFragment.requireActivity(), message ?: listItemFragment.getString(R.string.oops_default_message))
    }

    private fun setText(view: TextView, text: String?) {
        view.text = text
        // Empty text hides the view too, so a join of only missing parts, which gives an empty
        // string, also hides it.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
