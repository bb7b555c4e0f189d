/*
 * Renders one comment (PostReply) as a RecyclerView row: the author image, body text, date, an
 * attached image or video, a reactions grid and, for top-level comments, a nested list of replies.
 * bind() first hides the shared image views, then runs one setup step per area, and each step
 * writes only its own views. Taps and long presses go to the constructor callbacks or are posted
 * on the Otto bus. Nested replies get a fresh CommentsListAdapter one level deeper, whose
 * callbacks forward to this holder's, so actions on replies reach the same handlers. postReply is
 * stored at the end of bind and read by onEmojiClick.
 */
package com.dorralia.raftr.commentsList.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.api.entities.body.SharpBody
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits
import com.dorralia.raftr.databinding.CommentItemBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.reactions.ReactionsAdapter
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.SharpUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.UserPreferences
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.widgets.PostReactionPopUpWindow
import com.vanniktech.emoji.Emoji
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.listeners.OnEmojiClickListener

/**
 * adapterLevel 0 marks a top-level comment and 1 a reply. It decides the layout constraints, the
 * reaction width budget, the grid column count and whether nested replies are shown.
 */
class CommentListViewHolder(val post: Post, val raft: Raft? = null, val raftrData: RaftrData, val callbackCommentReply: (PostReply) -> Unit, val callbackViewMore: (String, PostReply) -> Unit, val callbackMoreReplies: (Int) -> Unit, val callbackFewerReplies: (Int) -> Unit, val callbackAddReaction: (PostReply, String) -> Unit, val callbackRemoveReaction: (PostReply, String) -> Unit, val callbackMoreReactions: (PostReply) -> Unit, private val adapterLevel: Int, val binding: CommentItemBinding) :
    CommentsListAdapter.BaseViewHolder<PostReply>(binding.root),OnEmojiClickListener {

    /**
     * Created only inside the long-press popup's emoji-picker callback, so it must not be read
     * before that callback has run.
     */
    lateinit var emojiPopup: EmojiPopup
    /**
     * Assigned after all setup steps in bind; onEmojiClick dereferences it with !!, so a pick
     * before any bind would throw.
     */
    private var postReply: PostReply? = null
    /**
     * Replaced with a new adapter on every bind that has replies at level 0.
     */
    private var repliesAdapter: CommentsListAdapter? = null
    private var bus: Bus = BusProvider.getInstance()

    init {
        // Clips the comment content to the outline of its background shape.
        binding.commentContent.clipToOutline = true
        // Without a movement method, the clickable spans built in setupComment would not react to
        // taps.
        binding.commentReplyBody.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: PostReply) {

        // Holders are recycled, so both views are reset here and turned back on only when the item
        // has an image or a video. The video step runs after the image step, so if an item has
        // both, the video thumbnail and the video click handler win.
        binding.image.visibility = View.GONE
        binding.imagePlayIcon.visibility = View.GONE
        setupProfileImage(binding, item)
        setupComment(binding, item)
        setupMoreReplies(binding, item)
        setupReplyDateTime(binding, item)
        setupRepliesList(binding, item)
        setupAttachedImage(binding, item)
        setupAttachedVideo(binding,item)
        setUpReactions(binding, item)


        binding.optionsButton.setOnClickListener {
            // Passes the viewer's own profile pk as a string together with the comment.
            callbackViewMore(raftrData.ownProfile.pk.toString(), item)
        }


        postReply = item
    }

    private fun setupAttachedVideo(
        binding: CommentItemBinding,
        item: PostReply,
    ) {
        if (item.video != null){
            binding.image.visibility = View.VISIBLE
            binding.imagePlayIcon.visibility = View.VISIBLE
            // Loads the thumbnail at the square profile dimension when there is one; otherwise
            // shows the video placeholder drawable.
            item.video.thumbnail?.let { loadUsingSharp(it.url,binding.image,R.dimen.sharp_square_profile_size, binding.root.context) } ?: run {
                binding.image.setImageResource(R.drawable.ic_video_placeholder)
            }
            binding.image.setOnClickListener {
                openVideoFullScreen(binding.root.context,item.video)
            }
        }

    }



    private fun setUpReactions(binding: CommentItemBinding, item: PostReply) {



        binding.commentReplyBody.setOnLongClickListener {


            // Only members of the post's raft get the reaction popup; anyone else triggers a
            // NotRaftMemberEvent for the UI to handle.
            if (EntityUtils.containsRaft(raftrData.ownProfile.myRafts, post.raft)) {
                PostReactionPopUpWindow(
                    { reaction->
                        callbackAddReaction(item,reaction)
                    }, true,{
                        // The third lambda opens the full emoji picker with this holder as
                        // listener, so a chosen emoji reaches onEmojiClick.
                        emojiPopup = EmojiPopup(rootView = binding.root, editText = binding.emojiEditText, onEmojiClickListener = this)
                        var mainLooper: Looper = Looper.getMainLooper()
                        // The toggle is posted 50 ms later on the main looper instead of being
                        // called directly.
                        Handler(mainLooper).postDelayed({
                            emojiPopup.toggle()
                        }, 50)

                    }).run {
                    this.showPopupWindow(binding.commentReplyBody)
                }
            }
            else {
                bus.post(NotRaftMemberEvent(post.raft))
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            true
        }

        // Stays null when the item has no reactions, which makes the check below hide the list.
        var adapter: ReactionsAdapter? = null
        if (item.reactions != null) {
            // The width budget is screen width minus one start margin at level 0, or minus two
            // margins when nested, then doubled. With 1080 px and a 40 px margin, level 0 gives
            // (1080-40)*2 = 2080 and level 1 gives (1080-80)*2 = 2000.
            adapter = ReactionsAdapter((if (adapterLevel == 0) binding.reactionsList.context.resources.displayMetrics.widthPixels - binding.reactionsList.context.resources.getDimensionPixelSize(R.dimen.reactions_margin_start) else binding.reactionsList.context.resources.displayMetrics.widthPixels - (binding.reactionsList.context.resources.getDimensionPixelSize(R.dimen.reactions_margin_start)*2)) * 2,item.reactionsGroupCount, item.hasDefaultReaction, false,true,
                {
                    callbackAddReaction(item, it)
                },
                {
                    callbackRemoveReaction(item, it)
                },
                {
                    callbackMoreReactions(item)
                }, {
                    callbackCommentReply(item)
                })
            binding.reactionsList.visibility = View.VISIBLE
            adapter.updateList(item.reactions!!)
            // Nested rows get one more grid column than the adapter computes, because adapterLevel
            // is added to columns.
            binding.reactionsList.layoutManager =
                GridLayoutManager(binding.reactionsList.context, adapter.columns+adapterLevel, GridLayoutManager.VERTICAL, false)
            binding.reactionsList.adapter = adapter
        }

        if(adapter == null)
            binding.reactionsList.visibility = View.GONE

    }

    override fun onEmojiClick(emoji: Emoji) {
        // Adds the picked emoji's unicode as a reaction on the last bound comment, then closes the
        // picker.
        callbackAddReaction(postReply!!,emoji.unicode)
        emojiPopup.dismiss()
    }

    private fun openVideoFullScreen(context: Context, video: VideoResponse) {
        val intent = Intent(context, FullScreenVideoActivity::class.java)
        // Sends the whole VideoResponse as the "video" extra for the full-screen activity to read.
        intent.putExtra("video", video)
        context.startActivity(intent)
    }

    private fun setupAttachedImage(binding: CommentItemBinding, item: PostReply) {
        if (item.image != null) {
            binding.image.visibility = View.VISIBLE
            loadUsingSharp(
                item.image.url,
                binding.image,
                R.dimen.sharp_square_profile_size,
                binding.root.context
            )
            binding.image.setOnClickListener {
                // Posts a one-image list starting at index 0, always labelled "image/png".
                BusProvider.getInstance().post(OnImageClicked(arrayListOf(item.image), 0, "image/png" ))
            }
        }
    }

    private fun setupRepliesList(binding: CommentItemBinding, item: PostReply) {
        // Both LayoutParams objects are changed in place and assigned back further down, so the
        // new constraints take effect.
        val layoutParamsCommentReplyBar = binding.repliesBar.layoutParams as ConstraintLayout.LayoutParams
        val layoutParamsCommentReplyProfileImage = binding.commentReplyProfileImage.layoutParams as ConstraintLayout.LayoutParams
        // Hidden by default; only level 1, or a level-0 comment with replies, shows the bar.
        // Levels other than 0 and 1 keep whatever constraints the params already had.
        binding.repliesBar.visibility = View.GONE
        when (adapterLevel) {
            0 -> {
                // At level 0 the profile image is pinned to the parent's start, and the bar sits
                // below the image placeholder with an item_offset gap.
                layoutParamsCommentReplyProfileImage.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParamsCommentReplyProfileImage.startToEnd = ConstraintLayout.LayoutParams.UNSET
                layoutParamsCommentReplyProfileImage.marginStart = 0

                layoutParamsCommentReplyBar.topToBottom = binding.imagePlaceholder.id
                layoutParamsCommentReplyBar.topToTop = ConstraintLayout.LayoutParams.UNSET
                layoutParamsCommentReplyBar.topMargin =
                    binding.root.context.resources.getDimensionPixelSize(R.dimen.item_offset)
            }
            1 -> {
                // At level 1 the profile image starts after the placeholder with an item_offset
                // margin, and the bar is aligned to the parent's top.
                layoutParamsCommentReplyProfileImage.startToStart = ConstraintLayout.LayoutParams.UNSET

                layoutParamsCommentReplyProfileImage.startToEnd = binding.imagePlaceholder.id
                layoutParamsCommentReplyProfileImage.marginStart = binding.root.context.resources.getDimensionPixelSize(R.dimen.item_offset)
                layoutParamsCommentReplyBar.topToBottom = ConstraintLayout.LayoutParams.UNSET
                layoutParamsCommentReplyBar.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParamsCommentReplyBar.topMargin = 0
                binding.repliesBar.visibility = View.VISIBLE
            }
        }

        binding.commentReplyProfileImage.layoutParams  =layoutParamsCommentReplyProfileImage
        binding.repliesBar.layoutParams = layoutParamsCommentReplyBar

        // Nested replies are built only at level 0, so the tree is never shown more than two
        // levels deep.
        if (item.reply != null && item.reply.isNotEmpty() && adapterLevel == 0) {
            createRepliesAdapter()
            binding.commentRepliesList.visibility = View.VISIBLE
            item.reply?.let { repliesAdapter?.updateList(it) }
            binding.repliesBar.visibility = View.VISIBLE

        } else {
            binding.commentRepliesList.visibility = View.GONE
        }
    }

    private fun setupMoreReplies(binding: CommentItemBinding, item: PostReply) {
        // The listener is set on tvMoreReplies, but visibility is toggled on
        // viewMoreRepliesButton.
        if (item.hasMoreReplies) {
            binding.tvMoreReplies.setOnClickListener {

                callbackMoreReplies(item.pk)
            }
            binding.viewMoreRepliesButton.visibility = View.VISIBLE
        } else {
            binding.viewMoreRepliesButton.visibility = View.GONE

        }
    }

    private fun setupReplyDateTime(binding: CommentItemBinding, item: PostReply) {
        binding.name.text = item.author.name
        // The platform's relative string (such as "5 minutes ago") is passed through DataUtils
        // along with the user's preferred date format.
        binding.commentReplyCreated.text = DataUtils.transformTimeSpanString(
            DateUtils.getRelativeTimeSpanString(item.timestamp.time).toString(),
            UserPreferences.getInstance().dateFormat
        )
    }

    private fun setupComment(binding: CommentItemBinding, item: PostReply) {
        if (item.text.isNullOrEmpty()) {
            binding.commentReplyBody.visibility = View.GONE
        } else {
            // The body after URL handling is turned into marked spans that can post to the bus.
            binding.commentReplyBody.text =
                UIBuilder.getMarkedSpanned(binding.root.context, bus, UIBuilder.getPostBodyAfterUrl(item))
            binding.commentReplyBody.visibility = View.VISIBLE
        }
    }

    private fun setupProfileImage(binding: CommentItemBinding, item: PostReply) {
        // With no URL the image is cleared, so a recycled row does not keep showing the previous
        // author's picture.
        if (!item.author.profileImage.url.isNullOrEmpty())
            item.author.profileImage.url?.let {
                loadUsingSharp(
                    it,
                    binding.commentReplyProfileImage,
                    R.dimen.sharp_square_thumbnail_size,
                    binding.root.context
                )
            }
        else
            binding.commentReplyProfileImage.setImageDrawable(null)

        binding.commentReplyProfileImage.setOnClickListener {
            sendProfileClickedEvent(item)
        }
    }

    private fun sendProfileClickedEvent(item: PostReply) {
        // Carries the author's pk, name and image URL for whoever subscribes to ProfileClicked.
        bus.post(ProfileClicked(item.author.pk, item.author.name, item.author.profileImage.url))
    }

    private fun getSharpBody(item: PostReply): SharpBody {
        // Builds a resize request for the author image at the thumbnail dimension, truncated to
        // whole pixels.
        return SharpUtils.getSharpBody(item.author.profileImage.url, SharpEdits(SharpEditResize(binding.root.context.resources.getDimension(R.dimen.sharp_square_thumbnail_size).toInt())))
    }

    private fun createRepliesAdapter() {
        repliesAdapter = null
        // The child adapter works one level deeper and forwards each of its seven callbacks
        // unchanged to this holder's callbacks.
        repliesAdapter = CommentsListAdapter(
            adapterLevel + 1,
            raftrData,
            {
                callbackCommentReply(it)
            },
            { longClickPostPk, comment ->
                callbackViewMore(longClickPostPk, comment)
            },
            { commentPk ->
                callbackMoreReplies(commentPk)
            }, {
                callbackFewerReplies(it)
            }, { commentReply, reaction ->
                callbackAddReaction(commentReply, reaction)
            }, { commentReply, reaction ->
                callbackRemoveReaction(commentReply, reaction)
            }) {
            callbackMoreReactions(it)
        }
        // The raft is handed down only when one was given to this holder.
        if (raft != null) repliesAdapter?.setRaft(raft)
        binding.commentRepliesList.adapter = repliesAdapter
    }
}
