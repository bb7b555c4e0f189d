/*
 * A sheet offering three feed filters. It checks the current filter and passes the tapped filter's
 * id to the callback before closing. newInstance sets the current id and the callback directly on
 * the instance rather than saving them in arguments.
 */
package com.dorralia.raftr.postsfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentPostsFilterByBinding

/** Picks whose posts the home feed shows; the picked id goes to the callback. */
class PostsFilterByBottomSheetFragment : BaseBottomSheetDialogFragment() {

    /** The feed filters, by the id stored in the preferences. */
    enum class PostsFilterType(val id: Int) {
        MY_RAFTS(0),
        MY_COMMUNITY(1),
        BOOKMARKS(2)
    }

    private lateinit var binding: FragmentPostsFilterByBinding
    /**
     * MY_RAFTS is used when newInstance did not set a value, which includes a sheet the system
     * recreated.
     */
    private var current = PostsFilterType.MY_RAFTS.id
    /**
     * The callback is a no-op until newInstance sets it, so a tap on a recreated sheet only
     * dismisses it.
     */
    private var callbackFilterBy: (Int) -> Unit = {}

    companion object {
        fun newInstance(currentFilter: Int, callback: (Int) -> Unit) = PostsFilterByBottomSheetFragment().apply {
            this.current = currentFilter
            this.callbackFilterBy = callback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPostsFilterByBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRow(binding.myRaftsButton, binding.myRaftsCheck, PostsFilterType.MY_RAFTS)
        setRow(binding.myCommunityButton, binding.myCommunityCheck, PostsFilterType.MY_COMMUNITY)
        setRow(binding.bookmarksButton, binding.bookmarksCheck, PostsFilterType.BOOKMARKS)
    }

    private fun setRow(row: View, check: View, type: PostsFilterType) {
        // Only the row whose id equals current shows its check. An id outside 0 to 2 checks no
        // row.
        check.visibility = if (type.id == current) View.VISIBLE else View.GONE
        row.setOnClickListener {
            // The id is sent even when it is already the current one.
            callbackFilterBy(type.id)
            dismiss()
        }
    }
}
