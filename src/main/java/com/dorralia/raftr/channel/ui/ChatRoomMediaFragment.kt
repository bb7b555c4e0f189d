/*
 * Shows a chat room's images and videos in a grid and loads more pages as the user scrolls. The
 * room comes from the fragment arguments and is handed to a view model scoped to the hosting
 * activity. Each page of messages delivered through the view model's channel state is flattened
 * into a mixed list of image and video items, pushed into the adapter, and the view model is then
 * set back to idle. The fields mediaPage and hasMoreMedia live in the fragment and decide whether
 * the scroll listener asks for the next page. Tapping an item opens a full-screen image or video
 * activity.
 */
package com.dorralia.raftr.channel.ui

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
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentChatroomMediaBinding
import com.dorralia.raftr.fullscreenmedia.FullScreenImagesActivity
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import com.dorralia.raftr.views.SpacesItemDecoration
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChatRoomMediaFragment : BaseFragment() {

	/**
	 * Obtained through sharedViewModel, so the instance belongs to the activity's scope rather
	 * than this fragment's.
	 */
	override val viewModel: ChatRoomMediaViewModel by sharedViewModel()
	private val adapter = ChatRoomMediaAdapter(
		{ imageResponse -> showFullScreenImage(imageResponse) },
		{ videoResponse -> showFullScreenVideo(videoResponse) })
	private lateinit var binding: FragmentChatroomMediaBinding
	/**
	 * One-based page counter: it is reset to 1 when the view is created and incremented before
	 * each next-page request, so the first load triggered by scrolling asks for page 2.
	 */
	internal var mediaPage = 1
	/**
	 * Set from each received page's hasMore flag; once it is false, onLoadMore sends no more
	 * requests.
	 */
	internal var hasMoreMedia = true

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View {
		binding = FragmentChatroomMediaBinding.inflate(inflater, container, false)
		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Bound to viewLifecycleOwner, so state updates stop reaching this view after it is
		// destroyed.
		viewModel.raftChannelState.observe(viewLifecycleOwner) {
			handleChatRoomMediaState(it!!)
		}
		// The "room" argument is required, because the !! throws when it is absent.
		val room = requireArguments().getSerializableCompat("room", Room::class.java)!!
		viewModel.setRoom(room)
		observeLoadingState()
		setupUi()
		// Restarts paging from the first page whenever the view is recreated.
		mediaPage = 1
		viewModel.getChatRoomMedia()
	}

	override fun onCreateViewEvent(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View {
		TODO("Not yet implemented")
	}

	override fun setPresenterInstance(): BaseFragmentPresenter {
		TODO("Not yet implemented")
	}

	private fun handleChatRoomMediaState(it: ChatRoomMediaState) {
		when (it) {
			is ChatRoomMediaState.OnMediaReceived -> onMediaReceived(it.media, it.hasMore)
			is ChatRoomMediaState.OnMediaNextPageReceived -> onMediaNextPageReceived(
				it.media, it.hasMore
			)
			ChatRoomMediaState.OnIdle -> {}
		}
	}

	private fun onMediaNextPageReceived(media: List<MessageDetail>?, hasMore: Boolean) {
		hasMoreMedia = hasMore
		adapter.updateList(getMediaFromMessages(media))
		viewModel.setIdle()
	}

	/**
	 * Keeps message order and puts each message's images before its video. For example, A(images
	 * i1, i2; video v1) followed by B(no media) gives [i1, i2, v1]. A null or empty list gives an
	 * empty list.
	 */
	private fun getMediaFromMessages(messages: List<MessageDetail>?): List<Any> {
		val newMedia: MutableList<Any> = ArrayList()
		messages?.forEach {
			if (it.images.isNullOrEmpty().not()) {
				newMedia.addAll(it.images ?: listOf())
			}
			if (it.video != null) {
				newMedia.add(it.video!!)
			}
		}
		return newMedia
	}

	private fun onMediaReceived(media: List<MessageDetail>?, hasMore: Boolean) {
		hasMoreMedia = hasMore
		// Passes true here, while the next-page path in onMediaNextPageReceived leaves this
		// argument out, so the adapter can treat a first page differently from later pages.
		adapter.updateList(getMediaFromMessages(media), true)
		viewModel.setIdle()
	}

	private fun setupUi() {
		val spacingInPixels =
			resources.getDimensionPixelSize(R.dimen.chatroom_media_spacing)
		binding.imagesGrid
			.addItemDecoration(SpacesItemDecoration(2, spacingInPixels, false))
		binding.backButton.setOnClickListener { onBackPressed() }
		binding.imagesGrid.adapter = adapter
		// Requires the grid's layout manager to be a GridLayoutManager; any other type makes this
		// cast throw.
		binding.imagesGrid.addOnScrollListener(object :
			EndlessRecyclerViewScrollListener(binding.imagesGrid.layoutManager as GridLayoutManager) {
			override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
				// Ignores the listener's own page argument and uses the fragment's counter
				// instead.
				if (hasMoreMedia) {
					viewModel.getChatRoomMediaNextPage(++mediaPage)
				}
			}
		})
	}

	private fun onBackPressed() {
		requireActivity().onBackPressed()
	}

	private fun observeLoadingState() {
		viewModel.loadingState.observe(viewLifecycleOwner) {
			// Assumes the host is MainActivity; any other activity makes the cast throw.
			when (it) {
				is LoadingState.Loading -> (requireActivity() as MainActivity).showBaseLoading()
				is LoadingState.OnIdle -> (requireActivity() as MainActivity).hideBaseLoading()
			}
		}
	}

	private fun showFullScreenVideo(videoResponse: VideoResponse?) {
		val intent = Intent(requireContext(), FullScreenVideoActivity::class.java)
		intent.putExtra("video", videoResponse)
		startActivity(intent)
	}

	private fun showFullScreenImage(imageResponse: ImageResponse?) {
		val intent = Intent(requireContext(), FullScreenImagesActivity::class.java)
		// The image viewer receives a one-element list holding only the tapped image's URL, which
		// may be null.
		val imagesList = ArrayList<String?>()
		imagesList.add(imageResponse?.url)
		intent.putExtra("images_list", imagesList)
		startActivity(intent)
	}

}
