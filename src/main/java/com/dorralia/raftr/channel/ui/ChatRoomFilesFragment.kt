/*
 * Shows a room's attachments in a paged grid and offers to download a file when it is tapped.
 * onViewCreated reads the Room from the arguments into the view model shared with the activity,
 * starts observing file and loading states, wires up the grid, then asks for the first page. Each
 * received state is pushed into the adapter, and the view model is then set back to idle. The
 * fragment keeps the page counter and the has-more flag, and the scroll listener reads both to
 * decide whether to request another page.
 */
package com.dorralia.raftr.channel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentChatroomFilesBinding
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChatRoomFilesFragment : BaseFragment() {

    private lateinit var binding: FragmentChatroomFilesBinding

    // Shared with the hosting activity
    override val viewModel: ChatRoomFilesViewModel by sharedViewModel()

    private val adapter = ChatRoomFilesAdapter(::onFileClicked)
    /**
     * Counts pages requested so far: reset to 1 when a fresh list arrives and raised before each
     * next-page request, so the first scroll-triggered load asks for page 2.
     */
    var filesPage = 1
    var hasMoreFiles = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentChatroomFilesBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before getChatRoomFiles runs so the first result is observed; the !! means a
        // null state would crash.
        viewModel.raftChannelState.observe(viewLifecycleOwner, { state ->
            handleChatRoomFilesState(state!!)
        })

        // The "room" argument is required; requireArguments throws without a bundle and the !!
        // throws if the key is absent.
        val room = requireArguments().getSerializableCompat("room", Room::class.java)!!
        viewModel.room = room

        observeLoadingState()
        setupUi()
        viewModel.getChatRoomFiles()
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    private fun handleChatRoomFilesState(chatRoomFilesState: ChatRoomFilesState) {
        when(chatRoomFilesState) {
            // Idle carries no data; setIdle is called after each delivery so the last list is not
            // handled again as new data.
            ChatRoomFilesState.OnIdle -> {}
            is ChatRoomFilesState.OnFilesReceived -> onFilesReceived(chatRoomFilesState.media, chatRoomFilesState.hasMore)
            is ChatRoomFilesState.OnFilesNextPageReceived -> onFilesNextPageReceived(chatRoomFilesState.media, chatRoomFilesState.hasMore)
        }
    }

    private fun onFilesNextPageReceived(files: List<Attachment>, hasMore: Boolean) {
        hasMoreFiles = hasMore
        // Called without the true flag that the first-page path passes, and it leaves filesPage
        // untouched.
        adapter.updateList(files)
        viewModel.setIdle()
    }

    private fun onFilesReceived(files: List<Attachment>, hasMore: Boolean) {
        // A first-page result resets paging, so a scroll after a reload requests page 2 again
        // rather than continuing the old count.
        filesPage = 1
        hasMoreFiles = hasMore
        adapter.updateList(files, true)
        viewModel.setIdle()
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener { onBackPressed() }

        binding.filesGrid.adapter = adapter
        val gridLayoutManager = binding.filesGrid.layoutManager as GridLayoutManager
        binding.filesGrid.addOnScrollListener(object : EndlessRecyclerViewScrollListener(gridLayoutManager) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                // Uses the fragment's own counter, not the listener's page argument; once
                // hasMoreFiles is false, scrolling neither requests nor advances the counter.
                if (hasMoreFiles) {
                    filesPage++
                    viewModel.getChatRoomMediaNextPage(filesPage)
                }
            }
        })
    }

    private fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    private fun observeLoadingState() {
        // Shows the loading overlay while loading and hides it when idle.
        viewModel.loadingState.observe(viewLifecycleOwner, { loadingState ->
            when(loadingState) {
                is LoadingState.OnIdle -> binding.loading.root.visibility = View.GONE
                is LoadingState.Loading -> binding.loading.root.visibility = View.VISIBLE
            }
        })
    }

    private fun onFileClicked(attachment: Attachment) {
        // A null activity makes the check false; an activity that is not a BaseActivity makes the
        // cast throw. Without write-storage permission the tap does nothing.
        val baseActivity = activity as BaseActivity?
        if (baseActivity?.isWriteStoragePermissionGranted == true) {
            ViewUtils.makeAlertDialog(
                context,
                getString(R.string.download_file),
                getString(R.string.like_download_this_file),
                R.string.download,
                { dialog, _ ->
                    FileUtils.downloadFile(requireContext(), attachment.name, attachment.url)
                    // The dialog closes right after the download is started with the attachment's
                    // name and URL.
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ ->
                    dialog.dismiss()
                },
                true
            ).show()
        }
    }
}
