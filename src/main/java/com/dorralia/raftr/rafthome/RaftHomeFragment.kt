/*
 * Reads its raft from the arguments. In onViewCreated it fills the teaser, wires the members and
 * create buttons, shows the contextual create row only to followers, and loads posts through
 * RaftHomeViewModel. Those posts feed an inner adapter. The photo, video and attachment buttons
 * open a picker at once when gallery permission is held, or ask for it first. Each result goes to
 * its own handler object built with this fragment. The result launchers are field initializers, so
 * they are registered before the fragment is created, as registerForActivityResult requires.
 */
package com.dorralia.raftr.rafthome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.databinding.FragmentRaftHomeBinding
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.fragments.RaftFrontPageFragment

/**
 * The highlights page of a raft's front page: its teaser, contextual create buttons and its
 * pinned and recent posts.
 */
class RaftHomeFragment : BaseFragment() {

    override val viewModel: RaftHomeViewModel by lazy(
        RaftHomeViewModelProvider(this, null, ActivityOwnerProvider(this), null, null)
    )

    private lateinit var binding: FragmentRaftHomeBinding
    private val adapter = PostsAdapter()

    /**
     * Each access reads the arguments bundle again. The value is null when the fragment was not
     * given a raft through newInstance.
     */
    val currentRaft: Raft?
        get() = arguments?.getSerializable(RAFT) as Raft?

    /** Where a photo taken for a new post is stored; the gallery handler falls back to it. */
    var currentPhotoPath: String? = null

    /**
     * Photo and video picks share this launcher, so one handler receives both kinds of result.
     */
    private val galleryResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it, GalleryActivityResultHandler(this))
    }
    private val attachmentsResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it, AttachmentsActivityResultHandler(this))
    }
    /**
     * All three permission launchers request the same gallery permissions. Separate launchers let
     * a grant continue to the picker the user asked for.
     */
    private val photoPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Permissions.checkPermissions(it, RequestGalleryForPhotoPermissionHandler(this))
    }
    private val videoPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Permissions.checkPermissions(it, RequestGalleryForVideoPermissionHandler(this))
    }
    private val attachmentsPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Permissions.checkPermissions(it, RequestGalleryForAttachmentsPermissionHandler(this))
    }

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRaftHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * No presenter: this screen is driven by the view model.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a raft in the arguments, nothing is wired and no posts load.
        val raft = currentRaft ?: return
        binding.teaser.text = raft.teaser
        binding.postsList.adapter = adapter
        binding.membersButton.setOnClickListener { navigateToRaftMembersFragment(raft, false) }
        binding.createPostButton.setOnClickListener { ContextualCreateMessageAction() }
        binding.photoButton.setOnClickListener {
            if (Permissions.hasGalleryPermissions(context)) openGalleryForPhoto()
            else photoPermission.launch(Permissions.getGalleryPermissions())
        }
        binding.videoButton.setOnClickListener {
            if (Permissions.hasGalleryPermissions(context)) openGalleryForVideo()
            else videoPermission.launch(Permissions.getGalleryPermissions())
        }
        binding.attachmentButton.setOnClickListener {
            if (Permissions.hasGalleryPermissions(context)) openForAttachments()
            else attachmentsPermission.launch(Permissions.getGalleryPermissions())
        }
        // The contextual create row is shown only when the user follows the raft.
        binding.contextualCreate.visibility = if (raft.isFollowing) View.VISIBLE else View.GONE
        // Tied to viewLifecycleOwner so updates stop when the view goes. The cast is unchecked, so
        // a wrong element type fails only when a row reads its Post.
        viewModel.posts.observe(viewLifecycleOwner, FunctionObserverAdapter { posts ->
            @Suppress("UNCHECKED_CAST")
            adapter.update(posts as List<Post>)
        })
        loadPosts()
    }

    fun loadPosts() {
        // Does nothing when there is no raft or its pk is null.
        currentRaft?.pk?.let { viewModel.loadPosts(it) }
    }

    fun navigateToRaftMembersFragment(raft: Raft?, isForOnline: Boolean) {
        (parentFragment as? RaftFrontPageFragment)?.navigateToRaftMembersFragment(raft, isForOnline)
    }

    fun openGalleryForPhoto() = galleryResult.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))

    fun openGalleryForVideo() = galleryResult.launch(Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI))

    /**
     * Any MIME type is allowed and several files may be picked at once, unlike the single-item
     * ACTION_PICK used for photos and videos.
     */
    fun openForAttachments() = attachmentsResult.launch(
        Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    )

    /** Opens the composer in this raft with the picked photo or video. */
    fun sendMediaIntent(mediaUri: Uri) {
        // The raft goes in as a Serializable extra. The string keys and values are all the
        // composer gets to tell a contextual media post in this raft.
        val intent = Intent(requireContext(), PostComposerActivity::class.java)
        intent.putExtra("contextual_flag", true)
        intent.putExtra("contextual_type", "contextual_raft_post")
        intent.putExtra("raft", currentRaft)
        intent.putExtra("new_post_type", "new_media_post")
        intent.putExtra("media_uri", mediaUri)
        startActivity(intent)
    }

    /**
     * An inner class, so rows can post clicks to the fragment's bus.
     */
    private inner class PostsAdapter : RecyclerView.Adapter<PostsAdapter.Holder>() {
        private val posts = mutableListOf<Post>()

        fun update(items: List<Post>) {
            posts.clear()
            posts.addAll(items)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val post = posts[position]
            // Falls back to the author's name when the post has no title. Both may be null, which
            // leaves the line empty.
            holder.title.text = post.title ?: post.author?.name
            holder.text.text = post.text
            // A tap posts PostClicked with false on the bus; this adapter does no navigation
            // itself.
            holder.itemView.setOnClickListener { bus.post(PostClicked(post, false)) }
        }

        override fun getItemCount() = posts.size

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(android.R.id.text1)
            val text: TextView = view.findViewById(android.R.id.text2)
        }
    }

    companion object {
        private const val RAFT = "raft"
        private const val HAS_EVENTS = "has_events"
        private const val HAS_POSTS = "has_posts"

        @JvmStatic
        fun newInstance(raft: Raft, hasEvents: Boolean, hasPosts: Boolean) = RaftHomeFragment().apply {
            arguments = Bundle().apply {
                putSerializable(RAFT, raft)
                putBoolean(HAS_EVENTS, hasEvents)
                putBoolean(HAS_POSTS, hasPosts)
            }
        }
    }
}
