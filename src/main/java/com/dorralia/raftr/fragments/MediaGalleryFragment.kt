/*
 * Shows a room's or a user conversation's media messages as a grid, loaded from the API one page
 * at a time. Page 1 loads when the view is created. The endless scroll listener asks for the next
 * page while the server still reports one. Each response updates the page and hasMore fields and
 * then hands the page's images and videos to the adapter. Taps on an item open a full-screen image
 * or video screen, and leaving the view clears any requests still running.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.channel.ui.ChatRoomMediaAdapter
import com.dorralia.raftr.databinding.FragmentChatroomMediaBinding
import com.dorralia.raftr.fullscreenmedia.FullScreenImagesActivity
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import com.dorralia.raftr.views.SpacesItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The images and videos sent in a channel ("room_pk", "room" true) or in the conversation with a
 * user ("room_pk" the user's pk, "room" false), a page at a time, as the channel's media screen
 * shows them.
 */
class MediaGalleryFragment : BaseFragment() {

    override val viewModel: BaseViewModel? = null
    /**
     * Holds the running page requests; clearing it in onDestroyView stops late results from
     * touching a view that is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Created with the fragment rather than the view, so the same adapter is attached again when
     * the view is recreated.
     */
    private val adapter = ChatRoomMediaAdapter({ showFullScreenImage(it) }, { showFullScreenVideo(it) })
    private lateinit var binding: FragmentChatroomMediaBinding
    /**
     * The last page that actually arrived; it changes only in onNext, never when a request is
     * sent.
     */
    private var page = 1
    /**
     * Turns false once a response has no next link, and from then on scrolling requests nothing
     * more.
     */
    private var hasMore = true

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChatroomMediaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.imagesGrid.addItemDecoration(SpacesItemDecoration(2, resources.getDimensionPixelSize(R.dimen.chatroom_media_spacing), false))
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }
        binding.imagesGrid.adapter = adapter
        // The grid must already have a GridLayoutManager from its layout, or this cast throws.
        binding.imagesGrid.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(binding.imagesGrid.layoutManager as GridLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener's own page count is ignored; the next page comes from the
                // fragment's last loaded page, so after page 2 has arrived this asks for page 3.
                if (hasMore) loadPage(this@MediaGalleryFragment.page + 1)
            }
        })
        // The first page is requested on every view creation, which restarts the list after the
        // view is recreated.
        loadPage(1)
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    private fun loadPage(page: Int) {
        // requireArguments throws if the fragment was created without arguments.
        val roomPk = requireArguments().getString("room_pk")
        // A missing "room" flag counts as a room.
        val isRoom = requireArguments().getBoolean("room", true)
        // Exactly one filter gets the pk: for a room it goes in the first argument and the second
        // is null; for a user the order is reversed.
        val source = RaftrApiService.getInstance()
            .getRoomMedia(roomPk.takeIf { isRoom }, roomPk.takeUnless { isRoom }, page, LIMIT)
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<MessageDetail>>() {
                // updateList also receives page == 1, which is true only for the first page.
                override fun onNext(result: PagedResult<MessageDetail>) {
                    // Uses the page this request asked for, captured from loadPage's parameter, so
                    // only a successful response moves the counter.
                    this@MediaGalleryFragment.page = page
                    // A null next link marks the last page.
                    hasMore = result.links.next != null
                    // Each message gives its images, then its video, in message order.
                    adapter.updateList(result.result.flatMap { it.images.orEmpty() + listOfNotNull(it.video) }, page == 1)
                }
            }))
    }

    private fun showFullScreenVideo(videoResponse: VideoResponse) {
        val intent = Intent(requireContext(), FullScreenVideoActivity::class.java)
        intent.putExtra("video", videoResponse)
        startActivity(intent)
    }

    private fun showFullScreenImage(imageResponse: ImageResponse) {
        val intent = Intent(requireContext(), FullScreenImagesActivity::class.java)
        // Only the tapped image's URL is passed, as a one-item list.
        intent.putExtra("images_list", arrayListOf(imageResponse.url))
        startActivity(intent)
    }

    private companion object {
        /**
         * Number of media messages requested per page.
         */
        const val LIMIT = 20
    }
}
