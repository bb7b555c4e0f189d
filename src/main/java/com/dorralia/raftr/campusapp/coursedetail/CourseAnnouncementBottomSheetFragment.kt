/*
 * Full-screen bottom sheet that shows one course announcement passed in through its arguments.
 * newInstance stores the announcement as a Serializable under a fixed key, and setupView reads it
 * back to fill the title, the HTML message, an optional posted date and the link button. The close
 * button dismisses the sheet.
 */
package com.dorralia.raftr.campusapp.coursedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.campusapp.Announcement
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCourseAnnouncementBottomSheetBinding
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.views.FullScreenBottomSheetFragment
import java.text.SimpleDateFormat
import java.util.Locale

class CourseAnnouncementBottomSheetFragment : FullScreenBottomSheetFragment<FragmentCourseAnnouncementBottomSheetBinding>() {
    override val bindingInflater = { inflater: LayoutInflater, container: ViewGroup?, attachToRoot: Boolean ->
        FragmentCourseAnnouncementBottomSheetBinding.inflate(inflater, container, attachToRoot)
    }

    /**
     * No view model backs this sheet; all content comes from the arguments.
     */
    override val viewModel: BaseViewModel? = null

    override fun setupView() {
        binding.closeButton.setOnClickListener {
            onCloseClicked()
        }

        val announcement = arguments?.getSerializableCompat(ANNOUNCEMENT, Announcement::class.java)
        // If the argument is missing, only the close button is wired and the fields keep their
        // layout defaults.
        announcement?.let {
            binding.announcementTitle.text = announcement.title
            binding.message.text = HtmlCompat.fromHtml(announcement.message, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Without a date both the posted text and its icon are hidden; with one, the formatted
            // date is inserted into the posted_on string, which is then parsed as HTML.
            if (announcement.date != null) {
                binding.postedOn.text = HtmlCompat.fromHtml(
                    requireContext().getString(
                        R.string.posted_on,
                        dateFormatter.format(announcement.date)
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                binding.postedOn.visibility = View.VISIBLE
                binding.postedIcon.visibility = View.VISIBLE
            } else {
                binding.postedOn.visibility = View.GONE
                binding.postedIcon.visibility = View.GONE
            }
            binding.linkButton.setOnClickListener {
                onLinkClicked(announcement.url)
            }
        }
    }

    private fun onLinkClicked(url: String?) {
        // A null url makes the link button do nothing.
        url?.let {
            startActivity(IntentUtils.getUrlIntent(url))
        }
    }

    private fun onCloseClicked() {
        dismiss()
    }

    companion object {
        private const val ANNOUNCEMENT = "announcement"

        fun newInstance(
            announcement: Announcement
        ): CourseAnnouncementBottomSheetFragment {
            val args = Bundle()
            args.putSerializable(ANNOUNCEMENT, announcement)
            val fragment = CourseAnnouncementBottomSheetFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared by all instances; the fixed US locale keeps month abbreviations in English,
         * giving a short month, a two-digit day and a four-digit year.
         */
        private val dateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)

    }
}
