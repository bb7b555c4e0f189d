/*
 * Full-screen bottom sheet that shows one course assignment passed in through its arguments.
 * newInstance stores the assignment as a Serializable under a fixed key, and setupView reads it
 * back to fill the name, type, points, HTML description, optional due date, link button and
 * submission status. The close button dismisses the sheet.
 */
package com.dorralia.raftr.campusapp.coursedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.campusapp.Assignment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCourseAssignmentBottomSheetBinding
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.views.FullScreenBottomSheetFragment
import java.text.SimpleDateFormat
import java.util.Locale

class CourseAssignmentBottomSheetFragment : FullScreenBottomSheetFragment<FragmentCourseAssignmentBottomSheetBinding>() {
    override val bindingInflater = { inflater: LayoutInflater, container: ViewGroup?, attachToRoot: Boolean ->
        FragmentCourseAssignmentBottomSheetBinding.inflate(inflater, container, attachToRoot)
    }

    /**
     * No view model backs this sheet; it is filled only from its arguments.
     */
    override val viewModel: BaseViewModel? = null

    override fun setupView() {
        binding.closeButton.setOnClickListener {
            onCloseClicked()
        }

        val assignment = arguments?.getSerializableCompat(ASSIGNMENT, Assignment::class.java)
        // A missing argument leaves every field at its layout default and wires only the close
        // button.
        assignment?.let {
            binding.assignmentTitle.text = assignment.name
            binding.assignmentType.text = assignment.type
            // Points are formatted through the points string resource, with the assignment's value
            // as its argument.
            binding.assignmentPoints.text = binding.root.context.getString(R.string.points, assignment.points)
            // A null description is shown as empty text.
            binding.message.text = HtmlCompat.fromHtml(
                assignment.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            // With no due date both the due text and its icon are hidden; otherwise the formatted
            // date goes into the due_date string, which is then parsed as HTML.
            if (assignment.dueDate != null) {
                binding.due.text = HtmlCompat.fromHtml(
                    requireContext().getString(
                        R.string.due_date,
                        dateFormatter.format(assignment.dueDate)
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                binding.due.visibility = View.VISIBLE
                binding.dueIcon.visibility = View.VISIBLE
            } else {
                binding.due.visibility = View.GONE
                binding.dueIcon.visibility = View.GONE
            }
            binding.linkButton.setOnClickListener {
                onLinkClicked(assignment.url)
            }

            // Exactly one of the submitted and not-submitted views is visible, chosen by the
            // submitted flag.
            binding.submitted.visibility = if (assignment.submitted) View.VISIBLE else View.GONE
            binding.notSubmitted.visibility = if (assignment.submitted) View.GONE else View.VISIBLE
        }
    }

    private fun onLinkClicked(url: String?) {
        // A null url leaves the link button without effect.
        url?.let {
            startActivity(IntentUtils.getUrlIntent(url))
        }
    }

    private fun onCloseClicked() {
        dismiss()
    }

    companion object {
        private const val ASSIGNMENT = "assignment"

        fun newInstance(
            assignment: Assignment
        ): CourseAssignmentBottomSheetFragment {
            val args = Bundle()
            args.putSerializable(ASSIGNMENT, assignment)
            val fragment = CourseAssignmentBottomSheetFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared across instances; Locale.US keeps the short month names in English whatever the
         * device language.
         */
        private val dateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)

    }
}
