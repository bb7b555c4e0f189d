/*
 * Shows one course's details from a serialized SisCourse passed in the fragment arguments, filling
 * text views and hiding rows that have no value. onCreateView inflates the binding, then
 * onViewCreated calls setupUi, which reads the arguments, wires the back and more buttons and
 * binds every field. The more button opens an options bottom sheet only when shared preferences
 * hold an app connection of type "SIS".
 */
package com.dorralia.raftr.campusapp.courseoverview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.campusapp.SisCourse
import com.dorralia.raftr.campusapp.WidgetOptionsBottomSheetFragment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCourseOverviewBinding

class CourseOverviewFragment : BaseFragment() {
    override val viewModel = null

    /**
     * Assigned in onCreateView; setupUi reads it, so it only works after the view has been
     * inflated.
     */
    private lateinit var binding: FragmentCourseOverviewBinding

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TODO("Not yet implemented")

    override fun setPresenterInstance(): BaseFragmentPresenter = TODO("Not yet implemented")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCourseOverviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupUi()
    }

    private fun setupUi() {
        val args = requireArguments()
        // requireArguments throws when the fragment has no arguments, and the cast throws when no
        // "course" entry is stored.
        val course = args.getSerializableCompat("course", SisCourse::class.java) as SisCourse
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }
        binding.moreButton.setOnClickListener {
            onCoursesOptionsClicked()
        }

        binding.name.text = course.name
        binding.shortName.text = course.shortName
        binding.term.text = course.term
        binding.instructor.text = course.instructor

        // A null or empty grade hides the value, its label and its icon together; otherwise only
        // the text is set and visibility stays as the layout gives it.
        if (course.grade.isNullOrEmpty())
        {
            binding.grade.visibility = View.GONE
            binding.gradeLabel.visibility = View.GONE
            binding.gradeIcon.visibility = View.GONE
        }
        else
        {
            binding.grade.text = course.grade
        }

        if (course.startDate.isNullOrEmpty())
        {
            binding.startDate.visibility = View.GONE
            binding.startLabel.visibility = View.GONE
        }
        else
        {
            binding.startDate.text = course.startDate
        }

        if (course.endDate.isNullOrEmpty())
        {
            binding.endDate.visibility = View.GONE
            binding.endLabel.visibility = View.GONE
        }
        else
        {
            binding.endDate.text = course.endDate
        }

        // Days and location are checked with isEmpty alone, and hiding removes only the value
        // view, since these rows have no separate label.
        if (course.days.isEmpty()) {
            binding.days.visibility = View.GONE
        } else {
            binding.days.text = course.days
        }

        // An empty string hides the view, but a null timeLocal makes the test false and takes the
        // else branch, so the text is set to null.
        if (course.timeLocal?.isEmpty() == true) {
            binding.timeLocal.visibility = View.GONE
        } else {
            binding.timeLocal.text = course.timeLocal
        }

        if (course.location.isEmpty()) {
            binding.location.visibility = View.GONE
        } else {
            binding.location.text = course.location
        }

        binding.description.text = course.description
    }

    private fun onCoursesOptionsClicked() {
        // Picks the first connection whose type is "SIS"; a null list or no match leaves
        // sisConnection null and the click does nothing.
        val sisConnection = getSharedPreferences().appConnections?.firstOrNull {
            it.type == "SIS"
        }
        if (sisConnection != null)
        {

            // The sheet shows both the open-in and refresh options and uses the connection's name
            // as its label.
            val bottomsSheetFragment = WidgetOptionsBottomSheetFragment(
                isOpenInVisible = true,
                sisConnection.name,
                callbackOpenIn = {

                },
                isRefreshVisible = true,
                callbackRefresh = {}
            )

            bottomsSheetFragment.show(parentFragmentManager, bottomsSheetFragment.tag)
        }
    }
}
