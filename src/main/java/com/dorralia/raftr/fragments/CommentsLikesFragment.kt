/*
 * Opens a screen for one post and hands the post key and a total to a presenter, which is built
 * from a model, a view wrapper over the root view and the activity presenter. newInstance stores
 * both values in the arguments bundle, and onViewCreated reads them back and passes them to
 * initialize. The presenter must already be set by setPresenterInstance before onViewCreated runs,
 * or the !! throws.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.mvp.model.fragment.CommentsLikesModel
import com.dorralia.raftr.mvp.presenter.fragment.CommentsLikesPresenter
import com.dorralia.raftr.mvp.view.fragment.CommentsLikesView

class CommentsLikesFragment : BaseFragment() {

    private var presenter: CommentsLikesPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_comments_likes, container, false)
    }

    /**
     * The view wrapper receives mRootView, so the root view has to exist before this is called.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter? {
        presenter = CommentsLikesPresenter(
                CommentsLikesModel(),
                CommentsLikesView(this, mRootView),
                activityPresenter
        )
        return presenter
    }

    /**
     * This screen has no view model; the getter returns null on every read.
     */
    override val viewModel: BaseViewModel?
        get() = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments set, initialize is never called; a missing key reads as 0 from getLong
        // or getInt.
        arguments?.let {
            presenter!!.initialize(it.getLong(ARG_POST_PROFILE_PK), it.getInt(ARG_COMMENTS_LIKE_TOTAL))
        }
    }

    companion object {

        /**
         * The key text differs from the constant's name, but put and get both go through the
         * constant, so they stay in step.
         */
        private const val ARG_POST_PROFILE_PK = "post_like_profiles"
        private const val ARG_COMMENTS_LIKE_TOTAL = "comments_like_total"

        /**
         * Both parameters are nullable, yet the !! calls throw on null, so callers must pass real
         * values.
         */
        fun newInstance(postPk: Long?, total: Int?): CommentsLikesFragment {
            val args = Bundle()
            args.putLong(ARG_POST_PROFILE_PK, postPk!!)
            args.putInt(ARG_COMMENTS_LIKE_TOTAL, total!!)
            val fragment = CommentsLikesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
