/*
 * Shows one advisor's details: name, email and phone rows, a list of upcoming appointments and a
 * button to schedule. The advisor first comes from the fragment arguments, and its id is kept.
 * Later states from the shared view model carry a refreshed widget response, and the advisor with
 * that id is picked from it. setupUi then rebuilds the screen, so it runs once at start and again
 * after each refresh. The refresh starts from the options sheet via getAdvisorWidget, and a
 * separate loading LiveData shows or hides the spinner.
 */
package com.dorralia.raftr.campusapp.advisordetail

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.Advisor
import com.dorralia.raftr.campusapp.AdvisorResponse
import com.dorralia.raftr.campusapp.Appointment
import com.dorralia.raftr.campusapp.WidgetOptionsBottomSheetFragment
import com.dorralia.raftr.campusapp.adapter.AppointmentsAdapter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentAdvisorDetailBinding
import com.dorralia.raftr.utils.IntentUtils
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import kotlinx.coroutines.launch

class AdvisorDetailFragment : BaseFragment() {

    /**
     * Koin's sharedViewModel scopes the view model to the host activity, so its state and refresh
     * calls are shared with other fragments of that activity.
     */
    override val viewModel: AdvisorDetailViewModel by sharedViewModel()

    private lateinit var binding: FragmentAdvisorDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container, and reassigned each time the view is
        // created. Every UI method reads this binding, so none may run before this line.
        binding = FragmentAdvisorDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Follow advisor detail updates while the fragment is at least started
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emitted state goes to handleAdvisorDetailState. Collection begins only once
                // the lifecycle is STARTED, which comes after onViewCreated returns. So advisorId
                // and upcomingHeaderText are already set when the first state is handled.
                viewModel.advisorDetailState.collect { handleAdvisorDetailState(it) }
            }
        }

        observeLoadingState()

        // The "advisor" entry is required: requireArguments throws when there are no arguments,
        // and the non-null cast throws when the entry is missing.
        val advisor = requireArguments().getSerializableCompat(
            "advisor",
            Advisor::class.java
        ) as Advisor
        advisorId = advisor.id
        // Captured from the layout before setupUi can replace it with the no-appointments string,
        // so the original header can be restored when a later refresh brings appointments.
        upcomingHeaderText = binding.upcomingAppointments.text
        setupUi(advisor)
    }

    /**
     * Id of the advisor passed in; fetchUpdatedAdvisor uses it to find the same advisor in
     * refreshed responses. Null until onViewCreated sets it.
     */
    private var advisorId: Int? = null

    /**
     * Header text from the layout, shown again whenever appointments are listed.
     */
    private var upcomingHeaderText: CharSequence? = null

    /**
     * Only AdvisorWidgetLoaded changes the screen; other states are ignored. If the refreshed
     * response no longer contains this advisor, setupUi receives null and leaves the previous
     * contents unchanged.
     */
    internal fun handleAdvisorDetailState(state: AdvisorDetailState) {
        when (state) {
            is AdvisorDetailState.AdvisorWidgetLoaded ->
                setupUi(fetchUpdatedAdvisor(state.advisorWidget))
            else -> {
            }
        }
    }

    /**
     * Bound to the view lifecycle, so the observer is removed with the view; Loading shows the
     * spinner and OnIdle hides it.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loading.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loading.visibility = View.VISIBLE
    }

    /**
     * Built to run repeatedly. Each run replaces the click listeners and sets every row's
     * visibility in both directions, so a refresh that removes an email, phone or appointments
     * hides what an earlier call showed. A null advisor leaves the view untouched.
     */
    private fun setupUi(advisor: Advisor?) {
        advisor?.let {
            binding.backButton.setOnClickListener { requireActivity().onBackPressed() }
            // A null url is passed on as an empty string to the options sheet's open-in-browser
            // action.
            binding.moreButton.setOnClickListener { onAdvisorsOptionsClicked(advisor.url ?: "") }


            val advisorName = "${advisor.firstName} ${advisor.lastName}"
            binding.advisorName.text = advisorName

            // The email row is hidden for both null and empty addresses; the click also records an
            // EMAIL_OPEN event before calling onEmailClicked.
            if (advisor.email.isNullOrEmpty()) {
                binding.advisorMail.root.visibility = View.GONE
            } else {
                binding.advisorMail.root.visibility = View.VISIBLE
                binding.advisorMail.root.setOnClickListener {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            profile,
                            "ADVISE_EVENT",
                            "EMAIL_OPEN"
                        )
                    )
                    onEmailClicked(parentFragmentManager, requireContext(), advisor.email ?: "")
                }
                binding.advisorMail.fieldIcon.setImageResource(R.drawable.ic_notification_email_solid)
                binding.advisorMail.field.text = advisor.email
            }

            // The phone row is shown only for a non-empty number
            val advisorPhoneNumber = getPhone(advisor)
            if (advisorPhoneNumber.isNotEmpty()) {
                binding.advisorPhone.root.visibility = View.VISIBLE
                binding.advisorPhone.root.setOnClickListener {
                    startActivity(IntentUtils.getPhoneIntent(advisorPhoneNumber))
                }
                binding.advisorPhone.fieldIcon.setImageResource(R.drawable.ic_phone_solid)
                binding.advisorPhone.field.text = advisorPhoneNumber
            } else {
                binding.advisorPhone.root.visibility = View.GONE
            }

            val upcomingAppointments = binding.upcomingAppointmentsList
            // A null or empty appointment list takes the else branch, which shows the
            // noAppointments view and the no_upcoming_appointments header instead of the list.
            if (!advisor.appointments.isNullOrEmpty()) {
                upcomingAppointments.visibility = View.VISIBLE
                binding.upcomingAppointments.text = upcomingHeaderText
                binding.noAppointments.visibility = View.GONE

                val dividerItemDecoration =
                    DividerItemDecoration(upcomingAppointments.context, DividerItemDecoration.VERTICAL)
                ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)?.let {
                    dividerItemDecoration.setDrawable(it)
                }
                // setupUi runs on every refresh, so without this check a new divider would be
                // stacked on the list each time.
                if (upcomingAppointments.itemDecorationCount == 0) {
                    upcomingAppointments.addItemDecoration(dividerItemDecoration)
                }

                // A new adapter is created on each call and replaces the old one; its clicks go to
                // onAppointmentClicked.
                val adapter = AppointmentsAdapter(
                    onItemClick = this::onAppointmentClicked,
                    context = requireContext(),
                    dateFormat = profile.dateFormat
                )

                adapter.updateList(advisor.appointments, true)
                upcomingAppointments.adapter = adapter
                upcomingAppointments.layoutManager = LinearLayoutManager(
                    requireContext(),
                    LinearLayoutManager.VERTICAL, false
                )
                // Nested scrolling is turned off for the list.
                upcomingAppointments.isNestedScrollingEnabled = false
            } else {
                upcomingAppointments.visibility = View.GONE
                binding.upcomingAppointments.text = getString(R.string.no_upcoming_appointments)
                binding.noAppointments.visibility = View.VISIBLE
            }

            binding.scheduleAppointment.setOnClickListener {
                startActivity(IntentUtils.getForcedBrowserIntent(advisor.url))
            }
        }
    }

    /**
     * Uses the first app connection of type "ADV"; with none, or a null connection list, no sheet
     * appears. The sheet offers opening the url in a browser and a refresh that calls
     * getAdvisorWidget(app.appId, true). The result comes back through advisorDetailState and
     * handleAdvisorDetailState.
     */
    private fun onAdvisorsOptionsClicked(openInUrl: String) {
        val advisorsApp = getSharedPreferences().appConnections?.firstOrNull {
            it.type == "ADV"
        }
        advisorsApp?.let { app ->
            val advisorsWidgetOptions = WidgetOptionsBottomSheetFragment(
                true,
                app.name,
                {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            profile,
                            "ADVISE_EVENT",
                            "SYSTEM_OPEN"
                        )
                    )
                    startActivity(IntentUtils.getForcedBrowserIntent(openInUrl))
                },
                isRefreshVisible = true,
                callbackRefresh = {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            profile,
                            "ADVISE_EVENT",
                            "SYSTEM_REFRESH"
                        )
                    )
                    viewModel.getAdvisorWidget(app.appId, true)
                }
            )

            advisorsWidgetOptions.show(parentFragmentManager, advisorsWidgetOptions.tag)
        }

    }

    /**
     * Matches on the stored id: with advisorId 7 and advisors with ids [3, 7], the one with id 7
     * is returned. A null list or no match gives null.
     */
    private fun fetchUpdatedAdvisor(advisorResponse: AdvisorResponse): Advisor? =
        advisorResponse.advisors?.firstOrNull { it.id == advisorId }

    /**
     * Records an OPEN event, then shows a sheet whose only action exports the appointment to the
     * calendar. Export does nothing when the appointment has no dateTime.
     */
    private fun onAppointmentClicked(appointment: Appointment) {
        Analytics.with(requireContext()).track(
            TrackProfile.onWidgetOpen(
                profile,
                "ADVISE_EVENT",
                "OPEN"
            )
        )
        val appointmentOptionsBottomSheet = WidgetOptionsBottomSheetFragment(
            isExportAppointmentVisible = true,
            callbackExportAppointment = {
                appointment.dateTime?.let { date ->
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            profile,
                            "ADVISE_EVENT",
                            "EVENT_EXPORT"
                        )
                    )
                    // The Calendar only converts the date into epoch milliseconds for the
                    // begin-time extra. The insert intent sets the appointment type as the title
                    // and its location as the description.
                    val calendar: Calendar = Calendar.getInstance()
                    calendar.time = date
                    startActivity(
                        Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                calendar.timeInMillis
                            )
                            .putExtra(CalendarContract.Events.TITLE, appointment.type)
                            .putExtra(
                                CalendarContract.Events.DESCRIPTION,
                                appointment.location
                            )
                    )
                }
            }
        )
        appointmentOptionsBottomSheet.show(
            parentFragmentManager,
            appointmentOptionsBottomSheet.tag
        )
    }
}
