package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.main.ui.MainActivity

/**
 * The notice of a removed post ("content_pk"), opened from its notification: a leader of the raft
 * removed it, so the backend no longer serves it and there is nothing of it left to show.
 */
class ContentRemovedFragment : BaseFragment() {

    override val viewModel: BaseViewModel? = null

    override fun getPageName(): String = "Content Removed"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setText(R.string.content_removed_title)
                textSize = 20f
            })
            addView(TextView(context).apply { setText(R.string.content_removed_message) })
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opening a notification shows the main screen's loading overlay; the notice loads nothing more.
        (activity as? MainActivity)?.hideBaseLoading()
        trackPageViewed()
    }
}
