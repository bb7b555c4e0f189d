/*
 * Lets the user pick an existing post of a raft, or write a new one, to use as an announcement,
 * and hands that choice back to the calling screen. onCreate reads the raft from the intent, asks
 * the view model for posts, wires up the views and then collects the view model's state while the
 * activity is started. Each OnPostsReceived batch is either appended to the list or, right after a
 * search, passed with the replace flag. Both ways out, the select button and a successful result
 * from PostComposerActivity, set RESULT_OK with the raft among the extras and finish.
 */
package com.dorralia.raftr.composer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.databinding.ActivityAnnouncementPostSelectionBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class AnnouncementPostSelectionActivity : BaseActivityKt() {

    private lateinit var binding: ActivityAnnouncementPostSelectionBinding
    /**
     * Set by a search so that only the next batch of posts is passed with the replace flag;
     * cleared once that batch is handled.
     */
    private var clearList: Boolean = false
    private var postSelectionAdapter: AnnouncementPostSelectionAdapter? = null
    override val viewModel: AnnouncementPostSelectionViewModel by viewModel()
    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAnnouncementPostSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before fetchPosts and setupUI, since both read selectedRaft.
        viewModel.selectedRaft = intent.getSerializableExtra("raft_info_data") as Raft
        viewModel.fetchPosts()
        setupUI()
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts when it returns,
            // so state updates are not applied to views while it is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { handleComposerState(it) }
            }
        }
        observeLoadingState()
    }

    private fun setupUI() {
        binding.closeButton.setOnClickListener {
            finish()
        }
        binding.raftName.text = viewModel.selectedRaft?.name

        ThemeUtils.setTextCompoundDrawableAndColor(
            this,
            binding.createNewPostForAnnouncement,
            R.drawable.ic_plus,
            ColorHelper.getPrimaryColor()
        )


        binding.createNewPostForAnnouncement.setOnClickListener {
            openPostComposer()
        }

        binding.searchBar.setHint(R.string.search_content_on_this_raft)
        binding.searchBar.setSearchCallback {
            // A new query restarts paging and marks the next batch to replace the current list
            // rather than extend it.
            viewModel.resetPage()
            viewModel.query = it
            clearList = true
            viewModel.fetchPosts()
        }

        ThemeUtils.setBackgroundTintListColor(binding.selectButton, ColorHelper.getPrimaryColor())
        // selectedPost is set by the adapter's click callback, which is also what makes the bottom
        // select container visible.
        binding.selectButton.setOnClickListener {
            val intent = Intent()
            intent.putExtra("announcement_post", viewModel.selectedPost)
            intent.putExtra("raft_info_data", viewModel.selectedRaft)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires.
     */
    private val createPostActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Passes the composer's post body and post on to this activity's caller along with the
        // raft. If the composer did not succeed or returned no intent, this screen stays open.
        ActivityResults.checkResult(it) { success, intent ->
            if (success && intent != null) {
                val postBody =
                    intent.getSerializableCompat("announcement_post_body", PostBody::class.java)
                val post =
                    intent.getSerializableCompat("announcement_post", Post::class.java)
                val newIntent = Intent()
                newIntent.putExtra("announcement_post_body", postBody)
                newIntent.putExtra("announcement_post", post)
                newIntent.putExtra("raft_info_data", viewModel.selectedRaft)
                setResult(RESULT_OK, newIntent)
                finish()
            }
        }
    }

    private fun openPostComposer() {
        val intent = Intent(this, PostComposerActivity::class.java)
        intent.putExtra("has_announcement", true)
        intent.putExtra("raft_info_data", viewModel.selectedRaft)
        createPostActivityResult.launch(intent)
    }

    fun handleComposerState(state: AnnouncementPostSelectionState) {
        when (state) {
            is AnnouncementPostSelectionState.OnPostsReceived -> {
                onPostsReceived(state.posts)
            }
        }
    }

    private fun onPostsReceived(posts: List<Post>) {
        // The adapter and its scroll listener are created once, on the first batch; later batches
        // reuse them.
        if (postSelectionAdapter == null) {
            postSelectionAdapter = AnnouncementPostSelectionAdapter(profile) {
                binding.bottomSelectContainer.visibility = View.VISIBLE
                viewModel.selectedPost = it
            }
            binding.postsRecycler.adapter = postSelectionAdapter
            val layoutManager = binding.postsRecycler.layoutManager
            binding.postsRecycler.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Load more posts once the last item is fully visible
                        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                        // With itemCount 20, reaching fully visible position 19 asks the view
                        // model for the next page.
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.itemCount - 1) {
                            viewModel.fetchPosts()
                        }
                    }
                }
            )
        }
        // After a search the batch goes to updateList with true and the flag is reset; every other
        // batch goes through the plain call below.
        if (clearList) {
            postSelectionAdapter?.updateList(posts, true)
            clearList = false
            return
        }
        postSelectionAdapter?.updateList(posts)
    }

    private fun observeLoadingState() {
        viewModel.loadingState.observe(this) {
            // Only Loading and OnIdle change the loader; any other loading state leaves it as it
            // is.
            when (it) {
                is LoadingState.Loading -> {
                    showLoader()
                }

                is LoadingState.OnIdle -> {
                    hideLoader()
                }

                else -> {}
            }
        }
    }

    private fun hideLoader() {
        binding.loadingView.root.visibility = View.GONE
    }

    private fun showLoader() {
        binding.loadingView.root.visibility = View.VISIBLE
    }
}
