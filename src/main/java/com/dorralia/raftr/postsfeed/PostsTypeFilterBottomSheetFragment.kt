/*
 * A sheet offering four post kinds. It checks the selected kind and passes the tapped kind's id to
 * the callback before closing. newInstance sets the selection and the callback directly on the
 * instance rather than saving them in arguments.
 */
package com.dorralia.raftr.postsfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentPostsTypeFilterBinding

/** Picks the kind of post the home feed shows; the picked id goes to the callback. */
class PostsTypeFilterBottomSheetFragment : BaseBottomSheetDialogFragment() {

    /** The kinds of post, by the id stored in the preferences. */
    enum class PostType(val id: Int) {
        ALL(0),
        POSTS(1),
        POLLS(2),
        LISTS(3)
    }

    private lateinit var binding: FragmentPostsTypeFilterBinding
    /**
     * ALL is used when newInstance did not set a value, which includes a sheet the system
     * recreated.
     */
    private var selected = PostType.ALL.id
    /**
     * The callback is a no-op until newInstance sets it, so a tap on a recreated sheet only
     * dismisses it.
     */
    private var callbackTypeSelected: (Int) -> Unit = {}

    companion object {
        fun newInstance(selected: Int, callback: (Int) -> Unit) = PostsTypeFilterBottomSheetFragment().apply {
            this.selected = selected
            this.callbackTypeSelected = callback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPostsTypeFilterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRow(binding.allButton, binding.allCheck, PostType.ALL)
        setRow(binding.postsButton, binding.postsCheck, PostType.POSTS)
        setRow(binding.pollsButton, binding.pollsCheck, PostType.POLLS)
        setRow(binding.listsButton, binding.listsCheck, PostType.LISTS)
    }

    private fun setRow(row: View, check: View, type: PostType) {
        // Only the row whose id equals selected shows its check. An id outside 0 to 3 checks no
        // row.
        check.visibility = if (type.id == selected) View.VISIBLE else View.GONE
        row.setOnClickListener {
            // The id is sent even when that kind is already selected.
            callbackTypeSelected(type.id)
            dismiss()
        }
    }
}
