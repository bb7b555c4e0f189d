/*
 * Keeps the shown tags in tags and the checked ones in selected, a map from tag pk to tag that
 * outlives list changes. Tags checked before a search are therefore still returned by Done even
 * when the new results no longer show them. The caller feeds tags through newInstance, updateList
 * and setTagsList in answer to the load-more and query callbacks, and each change redraws the
 * whole list.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Tag
import com.dorralia.raftr.databinding.FragmentChooseTagBottomSheetBinding
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Picks member tags for an announcement's audience. Tags arrive page by page (scrolling to the
 * end asks for more) and from searches; Done hands the checked tags back.
 */
class ChooseTagBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentChooseTagBottomSheetBinding
    private var callbackLoadMore: (() -> Unit)? = null
    private var callbackDone: ((List<Tag>) -> Unit)? = null
    private var callbackQuery: ((String) -> Unit)? = null
    private val tags = mutableListOf<Tag>()
    /**
     * Insertion-ordered, so Done hands back the tags in the order they were checked; keying by pk
     * makes a tag that appears again in another page or search count once.
     */
    private val selected = linkedMapOf<Int, Tag>()
    private val adapter = TagsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChooseTagBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.choose_tags)
        binding.itemsList.adapter = adapter
        binding.itemsList.addOnScrollListener(object : EndlessRecyclerViewScrollListener(binding.itemsList.layoutManager) {
            // Uses the listener's no-argument onLoadMore, so the page number the listener counts
            // is not passed on.
            override fun onLoadMore() {
                callbackLoadMore?.invoke()
            }
        })
        binding.search.setSearchCallback { query -> callbackQuery?.invoke(query) }
        binding.doneButton.setOnClickListener {
            callbackDone?.invoke(selected.values.toList())
            dismiss()
        }
    }

    /** Adds a page of tags, or replaces the list when [replace] is true. */
    fun updateList(more: List<Tag>, replace: Boolean) {
        if (replace) tags.clear()
        tags.addAll(more)
        // Redraws the whole list, since a replace removes rows as well as adding them.
        adapter.notifyDataSetChanged()
    }

    /** Replaces the list, as for a new search. */
    fun setTagsList(newTags: List<Tag>) = updateList(newTags, true)

    private inner class TagsAdapter : RecyclerView.Adapter<TagViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TagViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            val tag = tags[position]
            with(holder.binding) {
                icon.visibility = View.GONE
                subtitle.visibility = View.GONE
                actionIcon.visibility = View.GONE
                title.text = tag.name
                // Detaches the old listener first; otherwise setting isChecked on a recycled row
                // would fire it and check or uncheck the tag that row showed before.
                checkbox.setOnCheckedChangeListener(null)
                checkbox.isChecked = selected.containsKey(tag.pk)
                checkbox.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) selected[tag.pk] = tag else selected.remove(tag.pk)
                }
                // The row tap goes through the checkbox, so selected is updated by the same
                // listener.
                root.setOnClickListener { checkbox.toggle() }
            }
        }

        override fun getItemCount() = tags.size
    }

    private class TagViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        fun newInstance(
            callbackLoadMore: () -> Unit,
            callbackDone: (List<Tag>) -> Unit,
            tags: List<Tag>,
            callbackQuery: (String) -> Unit,
        ) = ChooseTagBottomSheetFragment().apply {
            this.callbackLoadMore = callbackLoadMore
            this.callbackDone = callbackDone
            this.callbackQuery = callbackQuery
            // Tags given here are in place before the view exists, so the first bind shows them
            // without any notify call.
            this.tags.addAll(tags)
        }
    }
}
