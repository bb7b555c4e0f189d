/*
 * Shows one course, taken from the fragment arguments under "course": its name, short name,
 * teacher, date range, and three lists for announcements, assignments and grades. onCreateView
 * inflates the binding first. onViewCreated then observes the shared view model's state and
 * loading LiveData and binds the course, so both steps depend on the binding already existing.
 * Each list section switches between an empty-state view and the list itself. Tapping an
 * announcement or assignment logs an analytics event and then opens a bottom sheet for that item.
 */
package com.dorralia.raftr.campusapp.coursedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.Announcement
import com.dorralia.raftr.campusapp.Assignment
import com.dorralia.raftr.campusapp.Course
import com.dorralia.raftr.campusapp.Grade
import com.dorralia.raftr.campusapp.adapter.CourseAnnouncementAdapter
import com.dorralia.raftr.campusapp.adapter.CourseAssignmentAdapter
import com.dorralia.raftr.campusapp.adapter.CourseGradeAdapter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCourseDetailBinding
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.text.SimpleDateFormat
import java.util.Locale

class CourseDetailFragment : BaseFragment() {

	private lateinit var binding: FragmentCourseDetailBinding

	/**
	 * sharedViewModel scopes the instance to the hosting activity, so other fragments of that
	 * activity get the same view model.
	 */
	override val viewModel: CourseDetailViewModel by sharedViewModel()

	/**
	 * The pattern gives the abbreviated month, the day, the year, the literal word "at", and
	 * 12-hour time with the AM/PM marker right after the minutes. Locale.US keeps the month names
	 * and the marker in English whatever the device locale is.
	 */
	private val dateFormatter = SimpleDateFormat("MMM d, yyyy 'at' h:mma", Locale.US)

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		// attachToParent is false because the fragment manager adds the returned root to the
		// container itself.
		binding = FragmentCourseDetailBinding.inflate(inflater, container, false)
		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
		// callbacks don't reach a stale binding.
		viewModel.state.observe(viewLifecycleOwner) {
			handleCourseDetailState(it)
		}
		observeLoadingState()
		setupUi()
	}

	override fun onCreateViewEvent(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		TODO("Not yet implemented")
	}

	override fun setPresenterInstance(): BaseFragmentPresenter {
		TODO("Not yet implemented")
	}

	private fun handleCourseDetailState(state: CourseDetailState) {
	}

	private fun setupUi() {
		// requireArguments throws if there is no bundle, and the non-null cast throws if the
		// "course" entry is missing.
		val course = requireArguments().getSerializableCompat(
			"course",
			Course::class.java
		) as Course

		binding.backButton.setOnClickListener {
			requireActivity().onBackPressed()
		}

		binding.moreButton.setOnClickListener {
			onCoursesOptionsClicked()
		}

		binding.title.text = course.name
		binding.code.text = course.shortName

		// A null or empty teacher hides the icon, and the text then shows nothing.
		binding.teacherIcon.isVisible = !course.teacher.isNullOrEmpty()
		binding.teacher.text = course.teacher

		// The icon appears only when both dates exist. If either date is missing, the dates text
		// is never set and keeps its layout default.
		binding.datesIcon.isVisible = course.startDate != null && course.endDate != null
		//Bind start and end dates if they're not null
		if (course.startDate != null && course.endDate != null) {
			// The resource string receives both formatted dates, and the result is parsed as HTML,
			// so markup in the resource is rendered.
			binding.dates.text = HtmlCompat.fromHtml(
				requireContext().getString(
					R.string.start_end_date,
					dateFormatter.format(course.startDate),
					dateFormatter.format(course.endDate)
				),
				HtmlCompat.FROM_HTML_MODE_LEGACY
			)
		}

		// The order here doesn't matter, because each section only touches its own views.
		setAnnouncements(course.announcements)
		setAssignments(course.assignments)
		setGrades(course.grades)
	}

	private fun setAssignments(assignments: List<Assignment>?) {
		// A null list returns before any visibility change, so the section stays as the layout
		// declares it. An empty list shows the empty-state view instead.
		if (assignments == null) return
		if (assignments.isEmpty()) {
			binding.emptyAssignmentsView.visibility = View.VISIBLE
			binding.assignmentsList.visibility = View.GONE
			return
		}

		binding.emptyAssignmentsView.visibility = View.GONE
		binding.assignmentsList.visibility = View.VISIBLE
		// Each call creates a new adapter whose item clicks go to onAssignmentClicked.
		val adapter = CourseAssignmentAdapter { assignment ->
			onAssignmentClicked(assignment)
		}
		adapter.updateList(assignments)
		binding.assignmentsList.adapter = adapter
	}

	private fun onAssignmentClicked(assignment: Assignment) {
		// The event is logged with widget "COURSE_ASSIGNMENTS" and action "OPEN" before the sheet
		// is shown.
		Analytics.with(requireContext())
			.track(TrackProfile.onWidgetOpen(getProfile(), "COURSE_ASSIGNMENTS", "OPEN"))

		val bottomSheetFragment = CourseAssignmentBottomSheetFragment.newInstance(assignment)
		// Showing through parentFragmentManager places the sheet in the same manager as this
		// fragment, not in its child manager.
		bottomSheetFragment.show(parentFragmentManager, bottomSheetFragment.tag)
	}

	private fun setAnnouncements(announcements: List<Announcement>?) {
		// Follows the same null and empty rules as the assignments section.
		if (announcements == null) return
		if (announcements.isEmpty()) {
			binding.emptyAnnouncementsView.visibility = View.VISIBLE
			binding.announcementsList.visibility = View.GONE
			return
		}

		binding.emptyAnnouncementsView.visibility = View.GONE
		binding.announcementsList.visibility = View.VISIBLE
		val adapter = CourseAnnouncementAdapter { announcement ->
			onAnnouncementClicked(announcement)
		}
		adapter.updateList(announcements)
		binding.announcementsList.adapter = adapter
	}

	private fun onAnnouncementClicked(announcement: Announcement) {
		Analytics.with(requireContext())
			.track(TrackProfile.onWidgetOpen(getProfile(), "COURSE_ANNOUNCEMENTS", "OPEN"))

		val bottomSheetFragment = CourseAnnouncementBottomSheetFragment.newInstance(announcement)
		bottomSheetFragment.show(parentFragmentManager, bottomSheetFragment.tag)
	}

	private fun setGrades(grades: List<Grade>?) {
		// Follows the same null and empty rules as the assignments section.
		if (grades == null) return
		if (grades.isEmpty()) {
			binding.emptyGradesView.visibility = View.VISIBLE
			binding.gradesList.visibility = View.GONE
			return
		}

		binding.emptyGradesView.visibility = View.GONE
		binding.gradesList.visibility = View.VISIBLE
		val adapter = CourseGradeAdapter { grade ->
			onGradeClicked(grade)
		}
		adapter.updateList(grades)

		binding.gradesList.adapter = adapter
	}

	private fun onGradeClicked(grade: Grade) {
		// Logs a grade open under the widget name "COURSE_GRADES".
		Analytics.with(requireContext())
			.track(TrackProfile.onWidgetOpen(getProfile(), "COURSE_GRADES", "OPEN"))

	}

	private fun onCoursesOptionsClicked() {
	}

	private fun observeLoadingState() {
		viewModel.loadingState.observe(viewLifecycleOwner) {
			// Loading shows the indicator and OnIdle hides it.
			when (it) {
				is LoadingState.Loading -> showLoading()
				is LoadingState.OnIdle -> hideLoading()
			}
		}
	}

	/**
	 * This overrides a BaseFragment member, while showLoading is a private helper called only from
	 * the loading observer.
	 */
	override fun hideLoading() {
		binding.loading.visibility = View.GONE
	}

	private fun showLoading() {
		binding.loading.visibility = View.VISIBLE
	}
}
