/*
 * Renders the academic profile screen's four widgets (courses, advisors with appointments, SIS and
 * tuition) from a view model shared with the host activity. When the view is created, it starts
 * collecting the view model's profile state and observing its loading state. It then asks the view
 * model for each widget whose connection type is in the stored app connections. A missing
 * connection or student id puts that widget in its empty or hidden state instead. Each loaded
 * state goes to a setup method that fills one included layout and wires taps to navigation,
 * analytics events and options bottom sheets. The sheets look their connection up again in shared
 * preferences, and their refresh actions call the same view model fetches with true.
 */
package com.dorralia.raftr.campusapp.academicprofile

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.Advisor
import com.dorralia.raftr.campusapp.AdvisorResponse
import com.dorralia.raftr.campusapp.Appointment
import com.dorralia.raftr.campusapp.Course
import com.dorralia.raftr.campusapp.FinResponse
import com.dorralia.raftr.campusapp.SisResponse
import com.dorralia.raftr.campusapp.WidgetOptionsBottomSheetFragment
import com.dorralia.raftr.campusapp.adapter.AdvisorsAdapter
import com.dorralia.raftr.campusapp.adapter.AppointmentsAdapter
import com.dorralia.raftr.campusapp.adapter.CoursesAdapter
import com.dorralia.raftr.campusapp.advisordetail.onEmailClicked
import com.dorralia.raftr.campusapp.sisdetail.setSisEnrollment
import com.dorralia.raftr.campusapp.sisdetail.setSisMajor
import com.dorralia.raftr.campusapp.sisdetail.setUpCompletionWidget
import com.dorralia.raftr.databinding.FragmentAcademicProfileBinding
import com.dorralia.raftr.utils.IntentUtils
import java.util.Calendar
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AcademicProfileFragment : BaseFragment() {

    /**
     * Set in onCreateView and read by every setup method. Because it is lateinit, touching it
     * before the view is inflated throws. It is replaced on each view recreation, while the
     * adapter fields below are not.
     */
    private lateinit var binding: FragmentAcademicProfileBinding

    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so fetched widget state
     * outlives this fragment's view and is shared with other fragments of that activity.
     */
    override val viewModel: AcademicProfileViewModel by sharedViewModel()

    /**
     * Created once per fragment instance and reused across view recreations; setUpCourses refills
     * it and attaches it to each new list.
     */
    private val coursesAdapter: CoursesAdapter = CoursesAdapter { course ->
        onCourseClicked(course)
    }

    /**
     * The callbacks are passed by position: advisor tap, email, then phone. The email callback
     * records an EMAIL_OPEN analytics event before handing the value the adapter supplies to
     * onEmailClicked.
     */
    private val advisorsAdapter: AdvisorsAdapter = AdvisorsAdapter(
        ::onAdvisorClicked,
        {
            Analytics.with(requireContext())
                .track(
                    TrackProfile.onWidgetOpen(
                        profile = profile,
                        widget = "ADVISE_EVENT",
                        widgetAction = "EMAIL_OPEN"
                    )
                )
            onEmailClicked(parentFragmentManager, requireContext(), it)
        },
        ::onPhoneClicked
    )


    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container because the fragment manager adds the
        // returned root itself.
        binding = FragmentAcademicProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The collector runs in the view lifecycle scope and only while the fragment is at least
        // STARTED, so widget updates pause in the background and resume on return. It is launched
        // before initialFetch issues any request.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.academicProfileState.collect {
                    handleAcademicProfileState(it)
                }
            }
        }

        observeLoadingState()

        // Requests are issued again on every view creation, so returning from a detail screen
        // rebuilds the widgets from whatever the view model then emits.
        initialFetch()

        setupTooltip(binding)
    }

    /**
     * Independent checks route each loaded variant to its own widget. A state matching none of the
     * four changes nothing on screen.
     */
    private fun handleAcademicProfileState(state: AcademicProfileState) {
        if (state is AcademicProfileState.CoursesLoaded) {
            setUpCourses(state.courses)
        }
        if (state is AcademicProfileState.AdvisorWidgetLoaded) {
            setUpAdvisorWidget(state.advisorWidget)
        }
        if (state is AcademicProfileState.SisWidgetLoaded) {
            setupSis(state.sisWidget)
        }
        if (state is AcademicProfileState.FinWidgetLoaded) {
            setupFin(state.finWidget)
        }
    }

    /**
     * A non-empty student id and a stored connection list are both needed before anything is
     * fetched. Within the list, the first connection whose type is LMS, ADV, SIS or FIN supplies
     * that widget's app id. Widgets are decided independently: a list holding only an SIS
     * connection fetches the SIS widget, shows empty courses and tuition, and hides the advisor
     * card.
     */
    private fun initialFetch() {
        if (!profile.studentId.isNullOrEmpty()) {
            sharedPreferences.appConnections?.let {
                val lmsConnection = it.find { app ->
                    app.type == "LMS"
                }

                if (lmsConnection != null) {
                    viewModel.getCourses(lmsConnection.appId)
                } else {
                    showEmptyCourses()
                }


                val advisorConnection = it.find { app ->
                    app.type == "ADV"
                }
                if (advisorConnection != null) {
                    // The false flag here contrasts with the true passed by the refresh action in
                    // onAdvisorsOptionsClicked.
                    viewModel.getAdvisorWidget(advisorConnection.appId, false)
                } else {
                    // Advisors have no empty state; without a connection the whole card is
                    // removed.
                    hideAdvisorWidget()
                }


                val sisConnection = it.find { app -> app.type == "SIS" }
                if (sisConnection != null) {
                    viewModel.getSisWidget(sisConnection.appId, false)
                } else {
                    showEmptySis()
                }


                val finConnection = it.find { app -> app.type == "FIN" }
                if (finConnection != null) {
                    viewModel.getFinWidget(finConnection.appId, false)
                } else {
                    showEmptyFin()
                }
            } ?: run {
                showEmptyCourses()
                hideAdvisorWidget()
                showEmptySis()
                showEmptyFin()
            }
        } else {
            showEmptyCourses()
            hideAdvisorWidget()
            showEmptySis()
            showEmptyFin()
        }
    }

    /**
     * One loading flag drives the loading views of all four widgets together, so a Loading
     * emission covers every card. Values other than Loading and OnIdle leave the loading views as
     * they are.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> {
                    showLoading()
                }
                is LoadingState.OnIdle -> {
                    hideLoading()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Fills the SIS card from a loaded response and switches it from the empty view to the data
     * view.
     */
    private fun setupSis(sisWidget: SisResponse) {
        with(binding.sis) {
            moreButton.isVisible = true
            emptyContainer.visibility = View.GONE
            progressContainer.visibility = View.VISIBLE
            // GPA is formatted with two decimals in the default locale, e.g. 3.456 becomes 3.46,
            // or 3,46 where the locale uses a decimal comma.
            gradesDescription.text = "%.2f".format(sisWidget.gpa)
            // Enrollment is reduced to a boolean that is true only when the status text exactly
            // equals the localized enrolled string resource. Any other text, including a
            // difference in case, counts as not enrolled.
            setSisEnrollment(
                requireContext(),
                enrollmentDescription,
                sisWidget.enrollmentStatus == getString(R.string.enrolled)
            )

            setSisMajor(requireContext(), majorDescription, sisWidget.major)

            // Only null hides the minor row; an empty string still shows the row with blank text.
            if (sisWidget.minor != null) {
                minorContainer.visibility = View.VISIBLE
                minorDescription.text = sisWidget.minor
            } else {
                minorContainer.visibility = View.GONE
            }

            if (sisWidget.degreeCompletion != null) {
                degreeCompletionContainer.root.visibility = View.VISIBLE
                degreeCompletionContainer.title.text =
                    getString(R.string.degree_completion)
                // The degree name line hides when the degree is null or empty, while the
                // completion bar still shows whenever a degree completion value exists.
                degreeCompletionContainer.description.isVisible = !sisWidget.degree.isNullOrEmpty()
                degreeCompletionContainer.description.text = sisWidget.degree
                degreeCompletionContainer.progressContainer.visibility = View.VISIBLE
                setUpCompletionWidget(
                    sisWidget.degreeCompletion,
                    degreeCompletionContainer.progress,
                    degreeCompletionContainer.percentile
                )
            } else {
                degreeCompletionContainer.root.visibility = View.GONE
            }

            if (sisWidget.creditCompletion != null) {
                creditCompletionContainer.root.visibility = View.VISIBLE
                creditCompletionContainer.title.text =
                    getString(R.string.credit_completion)
                // The credit card's description line stays hidden, so only its title and progress
                // show.
                creditCompletionContainer.description.visibility = View.GONE
                creditCompletionContainer.description.setTextAppearance(R.style.Title_Black)
                setUpCompletionWidget(
                    sisWidget.creditCompletion,
                    creditCompletionContainer.progress,
                    creditCompletionContainer.percentile
                )
            } else {
                creditCompletionContainer.root.visibility = View.GONE
            }

            moreButton.setOnClickListener {
                // With data loaded, the sheet offers open-in with the widget URL plus refresh. The
                // empty state in showEmptySis offers neither.
                onSisOptionsClicked(true, sisWidget.url, true)
            }

            // Tapping anywhere on the card opens the SIS detail screen with the whole response.
            root.setOnClickListener {
                onSisClicked(sisWidget)
            }
        }
    }


    /**
     * Shows the SIS empty view. Its options sheet omits both open-in and refresh through the
     * default arguments, leaving contact support.
     */
    private fun showEmptySis() {
        with(binding.sis) {
            emptyContainer.visibility = View.VISIBLE
            progressContainer.visibility = View.GONE

            moreButton.setOnClickListener {
                onSisOptionsClicked(false)
            }
        }
    }

    /**
     * Fills the tuition card. The balance gets a dollar sign and two decimals, e.g. 1234.5 shows
     * as $1234.50, with no grouping separators.
     */
    private fun setupFin(finWidget: FinResponse) {
        with(binding.tuition) {
            emptyContainer.visibility = View.GONE
            tuitionContainer.visibility = View.VISIBLE
            description.text = "$" + "%.2f".format(finWidget.outstandingBalance)
            moreButton.isVisible = true
            // With upcoming payments, open-in uses the first payment's URL and refresh is offered.
            // Without any, the sheet offers the same options as the empty state.
            if (!finWidget.upcomingPayments.isNullOrEmpty()) {
                moreButton.setOnClickListener {
                    onFinOptionsClicked(true, finWidget.upcomingPayments[0].paymentUrl, true)
                }
            } else {
                moreButton.setOnClickListener {
                    onFinOptionsClicked(false)
                }
            }
            // The card tap passes the whole response to the financial detail screen under the
            // fin_data key.
            root.setOnClickListener {
                onFinClicked(finWidget)
            }
        }
    }

    /**
     * Empty tuition view; the more button still opens the sheet, which then offers contact support
     * only.
     */
    private fun showEmptyFin() {
        with(binding.tuition) {
            emptyContainer.visibility = View.VISIBLE
            tuitionContainer.visibility = View.GONE
            moreButton.setOnClickListener {
                onFinOptionsClicked(false)
            }
        }
    }


    /**
     * An empty course list is shown the same way as having no LMS connection.
     */
    private fun setUpCourses(courses: List<Course>) {
        if (courses.isEmpty()) {
            showEmptyCourses()
            return
        }
        with(binding.courses) {
            emptyContainer.visibility = View.GONE
            coursesList.visibility = View.VISIBLE
            coursesList.apply {
                // A new view's RecyclerView has no adapter, so this guard adds the divider and
                // touch listener once per view. Without it, each reload would stack another
                // divider and listener on the same list.
                if (adapter == null) {
                    // HORIZONTAL orientation draws dividers between items laid out side by side,
                    // using the app's divider drawable when it resolves.
                    val divider = DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.courses_divider
                    )?.let {
                        divider.setDrawable(it)
                    }
                    addItemDecoration(divider)

                    // Keep the scrolling parent from taking over horizontal swipes on the list
                    addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                        override fun onInterceptTouchEvent(
                            rv: RecyclerView,
                            e: MotionEvent
                        ): Boolean {

                            // Only the initial down event needs the request. Returning false lets
                            // the RecyclerView keep handling the gesture itself.
                            if (e.action == MotionEvent.ACTION_DOWN) {
                                binding.courses.coursesList.parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            return false
                        }

                        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
                        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                    })
                }
                // Data goes into the shared adapter before it is attached, so the list binds the
                // new courses on its next layout.
                coursesAdapter.updateList(courses, true)
                adapter = coursesAdapter
            }
        }
    }

    /**
     * Hides the list without clearing the adapter, so earlier courses remain in it until the next
     * load.
     */
    private fun showEmptyCourses() {
        with(binding.courses) {
            emptyContainer.visibility = View.VISIBLE
            coursesList.visibility = View.GONE
        }
    }

    /**
     * Shows the advisor card and fills two independent sections: the advisor list or a
     * find-an-advisor prompt, then the upcoming appointments.
     */
    private fun setUpAdvisorWidget(advisorWidget: AdvisorResponse) {
        with(binding.advisors) {
            root.visibility = View.VISIBLE
            // The divider is built on every call but attached to a list only the first time that
            // list is set up, per the adapter null checks below.
            val divider = DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.courses_divider
            )?.let {
                divider.setDrawable(it)
            }
            // Advisors are listed only when hasAdvisor is true and the list is non-empty. For
            // example, hasAdvisor true with an empty list falls through to the find-an-advisor
            // prompt.
            if (advisorWidget.hasAdvisor && !advisorWidget.advisors.isNullOrEmpty()) {
                advisorsList.visibility = View.VISIBLE
                findAdvisor.root.visibility = View.GONE
                if (advisorsList.adapter == null) {
                    advisorsList.addItemDecoration(divider)

                    // Same down-event handling as the courses list, so horizontal swipes stay with
                    // this list.
                    advisorsList.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                        override fun onInterceptTouchEvent(
                            rv: RecyclerView,
                            e: MotionEvent
                        ): Boolean {
                            if (e.action == MotionEvent.ACTION_DOWN) {
                                binding.advisors.advisorsList.parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            return false
                        }

                        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
                        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                    })
                }

                advisorsAdapter.updateList(advisorWidget.advisors, true)

                // advisorsAdapter is a fragment field, so the same instance is refilled and
                // reattached on each load.
                advisorsList.adapter = advisorsAdapter
            } else {
                advisorsList.visibility = View.GONE
                // This hides the appointments section, but the appointments check below shows it
                // again when appointments exist, even without an advisor.
                upcomingAppointmentsTitle.visibility = View.GONE
                upcomingAppointmentsList.visibility = View.GONE

                findAdvisor.root.visibility = View.VISIBLE
                findAdvisor.findAnAdvisorButton.setOnClickListener {
                    // The same profile link also backs the options sheet's open-in action below.
                    onFindAnAdvisorClicked(advisorWidget.profileLink)
                }
            }

            // Wired in both branches; the advisor sheet always shows open-in and refresh.
            moreButton.setOnClickListener {
                onAdvisorsOptionsClicked(advisorWidget.profileLink)
            }

            // Appointments are shown whenever the response has any, whether or not an advisor is
            // listed above.
            if (!advisorWidget.appointments.isNullOrEmpty()) {
                upcomingAppointmentsTitle.visibility = View.VISIBLE
                upcomingAppointmentsList.visibility = View.VISIBLE
                if (upcomingAppointmentsList.adapter == null) {
                    upcomingAppointmentsList.addItemDecoration(divider)
                    upcomingAppointmentsList.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                        override fun onInterceptTouchEvent(
                            rv: RecyclerView,
                            e: MotionEvent
                        ): Boolean {
                            if (e.action == MotionEvent.ACTION_DOWN) {
                                // The listener reaches the list through the enclosing with block
                                // rather than the binding field; both refer to the same view.
                                upcomingAppointmentsList.parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            return false
                        }

                        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
                        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                    })
                }
                // Unlike the advisor list, a new AppointmentsAdapter is built on each load,
                // carrying the profile's date format for display.
                upcomingAppointmentsList.adapter = AppointmentsAdapter(
                    false,
                    ::onAppointmentClicked,
                    requireContext(),
                    profile.dateFormat
                ).also {
                    it.updateList(advisorWidget.appointments, true)
                }
            } else {
                upcomingAppointmentsTitle.visibility = View.GONE
                upcomingAppointmentsList.visibility = View.GONE
            }
        }
    }

    /**
     * Removes the whole advisor card; called when there is no student id, no stored connections or
     * no ADV connection.
     */
    private fun hideAdvisorWidget() {
        with(binding.advisors) {
            root.visibility = View.GONE
        }
    }


    /**
     * Records the open event, then navigates to course detail with the course put in the bundle
     * under the course key. putSerializable requires Course to be Serializable.
     */
    private fun onCourseClicked(course: Course) {
        Analytics.with(requireContext())
            .track(TrackProfile.onWidgetOpen(profile = profile, widget = "COURSES", widgetAction = "OPEN"))
        findNavController().navigate(
            R.id.action_myProfileFragment_to_courseDetailFragment,
            Bundle().apply {
                putSerializable("course", course)
            }
        )
    }


    private fun onAdvisorClicked(advisor: Advisor) {
        Analytics.with(requireContext())
            .track(
                TrackProfile.onWidgetOpen(
                    profile = profile,
                    widget = "ADVISE_PERSON",
                    widgetAction = "OPEN"
                )
            )
        findNavController().navigate(
            R.id.action_myProfileFragment_to_advisorDetailFragment,
            Bundle().apply {
                putSerializable("advisor", advisor)
            }
        )
    }

    /**
     * Starts whatever activity IntentUtils builds for the number; no analytics event is recorded
     * for calls.
     */
    private fun onPhoneClicked(phone: String) {
        startActivity(IntentUtils.getPhoneIntent(phone))
    }


    /**
     * Records an open event, then shows an options sheet configured here with just an
     * export-to-calendar action.
     */
    private fun onAppointmentClicked(appointment: Appointment) {
        Analytics.with(requireContext())
            .track(
                TrackProfile.onWidgetOpen(
                    profile = profile,
                    widget = "ADVISE_EVENT",
                    widgetAction = "OPEN"
                )
            )
        val optionsFragment = WidgetOptionsBottomSheetFragment(
            isExportAppointmentVisible = true,
            callbackExportAppointment = {
                Analytics.with(requireContext())
                    .track(
                        TrackProfile.onWidgetOpen(
                            profile = profile,
                            widget = "ADVISE_EVENT",
                            widgetAction = "EVENT_EXPORT"
                        )
                    )
                appointment.dateTime?.let {
                    // Export needs a date time; when it is null the tap does nothing. Setting the
                    // Calendar to the date and reading timeInMillis gives that instant in epoch
                    // milliseconds.
                    val startMillis: Long = Calendar.getInstance().run {
                        time = it
                        timeInMillis
                    }

                    // ACTION_INSERT on the events URI opens a calendar app's new-event screen. It
                    // is prefilled with the start time, the appointment type as title and the
                    // location as description. No end time is supplied, and the user still
                    // confirms the event there.
                    Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                        .putExtra(CalendarContract.Events.TITLE, appointment.type)
                        .putExtra(CalendarContract.Events.DESCRIPTION, appointment.location)
                        .let {
                            startActivity(it)
                        }
                }
            }
        )
        optionsFragment.show(parentFragmentManager, optionsFragment.tag)
    }


    /**
     * The SIS sheet appears only while an SIS connection is still stored, and that connection's
     * name goes in as proxyName. Refresh records an event and refetches with true. Open-in records
     * an event and opens the given URL. Contact support opens a fixed help page.
     */
    private fun onSisOptionsClicked(
        isOpenInVisible: Boolean,
        openInUrl: String? = null,
        isRefreshVisible: Boolean = false
    ) {
        sharedPreferences.appConnections?.let { connections ->
            val sisConnection = connections.find { it.type == "SIS" }
            sisConnection?.let {
                val optionsFragment = WidgetOptionsBottomSheetFragment(
                    isOpenInVisible = isOpenInVisible,
                    proxyName = it.name,
                    callbackOpenIn = {
                        Analytics.with(requireContext()).track(
                            TrackProfile.onWidgetOpen(
                                profile,
                                "INFO",
                                "SYSTEM_OPEN"
                            )
                        )
                        startActivity(IntentUtils.getForcedBrowserIntent(openInUrl))
                    },
                    isRefreshVisible = isRefreshVisible,
                    callbackRefresh = {
                        Analytics.with(requireContext()).track(
                            TrackProfile.onWidgetOpen(
                                profile,
                                "INFO",
                                "SYSTEM_REFRESH"
                            )
                        )
                        viewModel.getSisWidget(it.appId, true)
                    },
                    isContactSupportVisible = true,
                    callbackContactSupport = {
                        startActivity(IntentUtils.getForcedBrowserIntent("https://help.campus-portal.example/support/tickets/new"))
                    }
                )

                optionsFragment.show(parentFragmentManager, optionsFragment.tag)
            }
        }
    }


    /**
     * Puts the whole SIS response in the bundle under the sis key for the detail screen.
     */
    private fun onSisClicked(sisWidget: SisResponse) {
        Analytics.with(requireContext())
            .track(TrackProfile.onWidgetOpen(profile, "INFO", "OPEN"))
        findNavController().navigate(
            R.id.action_myProfileFragment_to_sisDetailFragment,
            Bundle().apply {
                putSerializable("sis", sisWidget)
            }
        )
    }


    private fun onFinClicked(finWidget: FinResponse) {
        Analytics.with(requireContext())
            .track(TrackProfile.onWidgetOpen(profile, "FINANCE", "OPEN"))
        findNavController().navigate(
            R.id.action_myProfileFragment_to_financialDetailFragment,
            Bundle().apply {
                putSerializable("fin_data", finWidget)
            }
        )
    }

    /**
     * Follows onSisOptionsClicked for the FIN connection, with FINANCE analytics events and a
     * refetch of the tuition widget.
     */
    private fun onFinOptionsClicked(
        isOpenInVisible: Boolean,
        openInUrl: String? = null,
        isRefreshVisible: Boolean = false
    ) {
        sharedPreferences.appConnections?.let { connections ->
            val finConnection = connections.find { it.type == "FIN" }
            finConnection?.let {
                val optionsFragment = WidgetOptionsBottomSheetFragment(
                    isOpenInVisible = isOpenInVisible,
                    proxyName = it.name,
                    callbackOpenIn = {
                        Analytics.with(requireContext())
                            .track(TrackProfile.onWidgetOpen(profile, "FINANCE", "SYSTEM_OPEN"))
                        startActivity(IntentUtils.getForcedBrowserIntent(openInUrl))
                    },
                    isRefreshVisible = isRefreshVisible,
                    callbackRefresh = {
                        Analytics.with(requireContext())
                            .track(TrackProfile.onWidgetOpen(profile, "FINANCE", "SYSTEM_REFRESH"))
                        viewModel.getFinWidget(it.appId, true)
                    },
                    isContactSupportVisible = true,
                    callbackContactSupport = {
                        startActivity(IntentUtils.getForcedBrowserIntent("https://help.campus-portal.example/support/tickets/new"))
                    }
                )
                optionsFragment.show(parentFragmentManager, optionsFragment.tag)
            }
        }
    }

    private fun onCoursesOptionsClicked() {
    }

    /**
     * Unlike the SIS and tuition sheets, this one sets open-in and refresh visible unconditionally
     * and configures no contact support action. Open-in uses the advisor profile link.
     */
    private fun onAdvisorsOptionsClicked(openInUrl: String? = null) {
        sharedPreferences.appConnections?.let { connections ->
            val advisorConnection = connections.find { it.type == "ADV" }
            advisorConnection?.let {
                val optionsFragment = WidgetOptionsBottomSheetFragment(
                    isOpenInVisible = true,
                    proxyName = it.name,
                    callbackOpenIn = {
                        Analytics.with(requireContext())
                            .track(TrackProfile.onWidgetOpen(profile, "ADVISE_EVENT", "SYSTEM_OPEN"))
                        startActivity(IntentUtils.getForcedBrowserIntent(openInUrl))
                    },
                    isRefreshVisible = true,
                    callbackRefresh = {
                        Analytics.with(requireContext())
                            .track(TrackProfile.onWidgetOpen(profile, "ADVISE_EVENT", "SYSTEM_REFRESH"))
                        viewModel.getAdvisorWidget(it.appId, true)
                    }
                )
                optionsFragment.show(parentFragmentManager, optionsFragment.tag)
            }
        }
    }

    /**
     * Opens the profile link through the forced browser intent, without an analytics event.
     */
    private fun onFindAnAdvisorClicked(proxyUrl: String?) {
        startActivity(IntentUtils.getForcedBrowserIntent(proxyUrl))
    }

    /**
     * Hides every widget's loading view at once, the reverse of showLoading.
     */
    override fun hideLoading() {
        with(binding) {
            sis.loadingView.visibility = View.GONE
            tuition.loadingView.visibility = View.GONE
            advisors.loadingView.visibility = View.GONE
            courses.loadingView.visibility = View.GONE
        }
    }

    /**
     * Called only from observeLoadingState, when a Loading value arrives.
     */
    private fun showLoading() {
        with(binding) {
            sis.loadingView.visibility = View.VISIBLE
            tuition.loadingView.visibility = View.VISIBLE
            advisors.loadingView.visibility = View.VISIBLE
            courses.loadingView.visibility = View.VISIBLE
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? {
        TODO("Not yet implemented")
    }

    /**
     * Shows the first-use tooltip until its button is tapped. The tap persists
     * academicProfileTooltipViewed, so later views skip this block and leave the tooltip at its
     * layout visibility.
     */
    private fun setupTooltip(binding: FragmentAcademicProfileBinding) {
        binding.tooltip.apply {
            if (!sharedPreferences.academicProfileTooltipViewed) {
                root.visibility = View.VISIBLE
                tooltipTitle.text = getString(R.string.academic_profile_tooltip_title)
                tooltipDescription.text = getString(R.string.academic_profile_tooltip_description)
                tooltipImage.run {
                    setImageResource(R.drawable.ic_university_solid)
                    // SRC_IN tints every opaque pixel of the icon black while keeping its shape.
                    setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.black
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                }
                tooltipButton.setOnClickListener {
                    sharedPreferences.academicProfileTooltipViewed = true
                    root.visibility = View.GONE
                }
            }
        }
    }

}
