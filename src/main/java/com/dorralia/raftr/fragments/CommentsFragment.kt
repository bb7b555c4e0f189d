/*
 * Shows a post's comments, starting either from a Post already in memory or from a post pk that
 * the presenter loads. onViewCreated reads the arguments set by one of the two newInstance
 * factories and calls the matching presenter initialize overload. The presenter is built in
 * setPresenterInstance with a CommentsView over binding, so onCreateViewEvent must have inflated
 * binding first. The opened post is reported to analytics through trackEventDetailOpened.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentCommentsBinding
import com.dorralia.raftr.mvp.model.fragment.CommentsModel
import com.dorralia.raftr.mvp.presenter.fragment.CommentsPresenter
import com.dorralia.raftr.mvp.view.fragment.CommentsView

class CommentsFragment : BaseFragment() {
  companion object {
    /**
     * Creates the fragment for an already loaded post
     */
    @JvmStatic
    fun newInstance(post: Post?, totalLikes: Int?) = CommentsFragment().apply {
      arguments = Bundle().apply {
        putSerializable("post", post)
        // The like total is only stored when given, so the key is absent for a null totalLikes.
        totalLikes?.let { putInt("comments_like_total", it) }
      }
    }

    /**
     * Creates the fragment for a post that is loaded by its pk
     */
    @JvmStatic
    fun newInstance(postPk: String) = CommentsFragment().apply {
      arguments = Bundle().apply { putString("post_pk", postPk) }
    }
  }

  private lateinit var binding: FragmentCommentsBinding
  private var presenter: CommentsPresenter? = null

  override val viewModel: BaseViewModel? = null

  override fun onCreateViewEvent(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = FragmentCommentsBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun setPresenterInstance(): BaseFragmentPresenter {
    val model = CommentsModel()
    val view = CommentsView(this, binding)
    presenter = CommentsPresenter(model, view, activityPresenter, { post, raft, room ->
      trackEventDetailOpened(post, raft, room)
    }, { })
    return presenter!!
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Neither factory puts add_comment, so getBoolean returns its false default unless a caller
    // adds that key to the arguments.
    val post = requireArguments().getSerializable("post") as Post?
    val addComment = requireArguments().getBoolean("add_comment")

    // A Post argument wins; otherwise the post_pk from the second factory is used, which is null
    // if neither was given.
    if (post != null) {
      presenter?.initialize(post, addComment)
    } else {
      presenter?.initialize(requireArguments().getString("post_pk"))
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // The presenter is released after the base class has handled its own destroy.
    presenter?.onDestroy()
  }

  private fun trackEventDetailOpened(post: Post, raft: Raft?, room: Room?) {
    Analytics.with(requireContext())
      .track(TrackEvents.onEventDetailOpened(profile, post, room, raft))
  }

  fun navigateToPostFragment(
    postId: String,
    showCheckIn: Boolean,
    autoCheckIn: Boolean,
    autoCheckOut: Boolean,
    fromNav: Boolean,
    taskId: String? = null,
    itemId: String? = null
  ) {
    val bundle = Bundle().apply {
      putString("post_id", postId)
      putBoolean("show_check_in", showCheckIn)
      putBoolean("auto_check_in", autoCheckIn)
      putBoolean("auto_check_out", autoCheckOut)
      // itemId is preferred over taskId: taskId "t1" with no itemId sends item_id "t1" and
      // to_list_item true, and with neither set item_id is null and to_list_item false.
      putString("item_id", itemId ?: taskId)
      putBoolean("to_list_item", taskId != null || itemId != null)
    }

    findNavController().navigate(R.id.action_commentsFragment_to_isolatedViewFragment, bundle)
  }
}
