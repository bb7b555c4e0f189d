/*
 * Lists the messages bookmarked in one channel, a page at a time, and opens the author's profile
 * from a tapped name. The fragment keeps the page number and the has-more flag itself. Scroll
 * events only ask for the next page. loadPage writes the page, the flag and the list together, and
 * only on a successful response. Author taps are posted on the bus as ProfileClicked events, and
 * navigateToProfileFragment turns such an event into navigation.
 */
package com.dorralia.raftr.channel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.databinding.FragmentChatroomBookmarksBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/** The messages bookmarked in a channel ("room" argument); an author's name opens the profile. */
class ChatRoomBookmarksFragment : BaseFragment() {

    /**
     * Uses no view model or presenter.
     */
    override val viewModel: BaseViewModel? = null
    private val messagesRepository: MessagesRepository by inject()
    private lateinit var binding: FragmentChatroomBookmarksBinding
    private lateinit var room: Room
    /**
     * Created with the fragment, not with its view.
     */
    private val adapter = BookmarksAdapter()
    /**
     * Last page loaded successfully; it starts at 1 so the first scroll asks for page 2.
     */
    private var page = 1
    /**
     * False once a response has no next link; after that, further scrolling loads nothing.
     */
    private var hasMore = true

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChatroomBookmarksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "room" argument is required: a missing one throws here.
        room = requireArguments().getSerializableCompat("room", Room::class.java)!!
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }
        binding.bookmarksList.adapter = adapter
        binding.bookmarksList.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(binding.bookmarksList.layoutManager as LinearLayoutManager) {
            // The listener's own page count is ignored. The next page is this fragment's page + 1,
            // so a failed page is asked for again on the next scroll.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (hasMore) loadPage(this@ChatRoomBookmarksFragment.page + 1)
            }
        })
        loadPage(1)
    }

    private fun loadPage(page: Int) {
        // Bound to the view lifecycle, so the call is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val response = raftrCall { messagesRepository.getChatRoomBookmarks(room.pk.toString(), page) }
            if (response is RaftrResponse.Success) {
                // Any non-success response leaves the page, the flag and the list unchanged.
                this@ChatRoomBookmarksFragment.page = page
                hasMore = response.data.links.next != null
                // Page 1 replaces the list; later pages are appended. For example, after pages 1
                // and 2 the list holds both pages in order.
                adapter.add(response.data.result, page == 1)
            }
        }
    }

    /**
     * Own profile: compared as strings against the stored profile's pk. Anyone else opens the user
     * profile screen with user_pk as an Int, plus the active community's pk when there is one.
     */
    fun navigateToProfileFragment(event: ProfileClicked) {
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            findNavController().navigate(R.id.myProfileFragment)
        } else {
            val bundle = Bundle()
            // toInt throws if the event's pk is not numeric.
            bundle.putInt("user_pk", event.pk.toInt())
            sharedPreferences.ownProfile.activeCommunity?.let { bundle.putInt("home_community_pk", it.pk) }
            findNavController().navigate(R.id.userProfileFragment, bundle)
        }
    }

    /**
     * A minimal two-line list: author in text1, message text in text2.
     */
    private inner class BookmarksAdapter : RecyclerView.Adapter<BookmarksAdapter.Holder>() {
        private val messages = mutableListOf<MessageDetail>()

        fun add(items: List<MessageDetail>, clear: Boolean) {
            if (clear) messages.clear()
            messages.addAll(items)
            // Rebinds every row, since both a clear and an append can change positions.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = messages[position]
            holder.author.text = message.author?.name
            holder.text.text = message.text
            holder.author.setOnClickListener {
                // Authorless messages post nothing. Otherwise the author's pk, name and image URL
                // go on the bus.
                message.author?.let { bus.post(ProfileClicked(it.pk, it.name, it.profileImage?.url)) }
            }
        }

        override fun getItemCount() = messages.size

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val author: TextView = view.findViewById(android.R.id.text1)
            val text: TextView = view.findViewById(android.R.id.text2)
        }
    }
}
