/*
 * Shows a student information summary: GPA, enrollment, major, an optional minor, degree and
 * credit completion, and a course list. The SisResponse in the fragment arguments under "sis" is
 * drawn as soon as the view exists. Each later SisDetailWidgetLoaded state from the shared view
 * model redraws the same views through setupUi. A loading overlay follows the view model's
 * loadingState LiveData. The options sheet can ask the view model for a forced refresh, whose
 * result returns through sisDetailState, and tapping a course opens the course overview with that
 * course in a bundle.
 */
package com.dorralia.raftr.campusapp.sisdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.SisCourse
import com.dorralia.raftr.campusapp.SisResponse
import com.dorralia.raftr.campusapp.WidgetOptionsBottomSheetFragment
import com.dorralia.raftr.campusapp.adapter.SisCourseAdapter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentSisDetailBinding
import com.dorralia.raftr.utils.IntentUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SisDetailFragment : BaseFragment() {
    /**
     * Koin's sharedViewModel ties this instance to the hosting activity, so its state outlives
     * this fragment's view and is shared with other fragments of that activity.
     */
    override val viewModel: SisDetailViewModel by sharedViewModel()

    /**
     * Set in onCreateView, so any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentSisDetailBinding
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSisDetailBinding.inflate(inflater, container, false)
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
        // The coroutine is cancelled when the view is destroyed. Inside it, collection restarts
        // each time the lifecycle reaches STARTED and stops when it drops below STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.sisDetailState.collect { state ->
                    handleSisDetailState(state)
                }
            }
        }
        observeLoadingState()
        // The "sis" argument is required: requireArguments throws if there is no bundle, and the
        // non-null cast fails if the key is absent.
        val sisWidget = requireArguments().getSerializableCompat(
            "sis",
            SisResponse::class.java
        ) as SisResponse
        // The arguments are drawn first. If the shared state already holds a loaded widget, the
        // collector above draws again over the same views.
        setupUi(sisWidget)
    }

    private fun handleSisDetailState(state: SisDetailState) {
        // Only a loaded widget changes the UI here; the overlay is driven separately by
        // loadingState.
        when (state) {
            is SisDetailState.SisDetailWidgetLoaded -> {
                setupUi(state.sisWidget)
            }

            else -> {

            }
        }
    }

    private fun observeLoadingState() {
        // Any LoadingState other than Loading or OnIdle leaves the overlay as it is.
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> {
                    showLoading()
                }

                is LoadingState.OnIdle -> {
                    hideLoading()
                }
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
     * This can run many times on the same views, so every branch sets visibility both ways. The
     * click listeners are rebound each time so that they capture the latest sisWidget.
     */
    private fun setupUi(sisWidget: SisResponse) {
        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.moreButton.setOnClickListener {
            onSisOptionsClicked(sisWidget.url)
        }

        val sisInfo = binding.sis
        sisInfo.title.isVisible = false
        // Two decimals in the default locale, so 3.456 becomes "3.46", or "3,46" where the comma
        // is the decimal mark.
        sisInfo.gradesDescription.text = String.format("%.2f", sisWidget.gpa)
        setSisEnrollment(
            requireContext(),
            sisInfo.enrollmentDescription,
            sisWidget.enrollmentStatus == getString(R.string.enrolled)
        )
        setSisMajor(requireContext(), sisInfo.majorDescription, sisWidget.major)
        val minor = sisWidget.minor
        if (minor != null) {
            sisInfo.minorContainer.visibility = View.VISIBLE
            sisInfo.minorDescription.text = minor
        } else {
            sisInfo.minorContainer.visibility = View.GONE
        }

        val degreeCompletionContainer = sisInfo.degreeCompletionContainer
        val degree = sisWidget.degree
        // With no degree the whole card is hidden. With a degree but no degreeCompletion, the card
        // shows the degree text without the progress row.
        if (degree != null) {
            degreeCompletionContainer.root.visibility = View.VISIBLE
            degreeCompletionContainer.title.text = getString(R.string.degree_completion)
            degreeCompletionContainer.description.text = degree

            val degreeCompletion = sisWidget.degreeCompletion
            if (degreeCompletion != null) {
                degreeCompletionContainer.progressContainer.visibility = View.VISIBLE
                setUpCompletionWidget(
                    degreeCompletion,
                    degreeCompletionContainer.progress,
                    degreeCompletionContainer.percentile
                )
            } else {
                degreeCompletionContainer.progressContainer.visibility = View.GONE
            }
        } else {
            degreeCompletionContainer.root.visibility = View.GONE
        }

        val creditCompletionContainer = sisInfo.creditCompletionContainer
        val creditCompletion = sisWidget.creditCompletion
        if (creditCompletion != null) {
            creditCompletionContainer.root.visibility = View.VISIBLE
            creditCompletionContainer.title.text = getString(R.string.credit_completion)
            // The credit card shows only its title and progress; its description line stays
            // hidden.
            creditCompletionContainer.description.visibility = View.GONE
            creditCompletionContainer.description.setTextAppearance(R.style.Title_Black)

            setUpCompletionWidget(
                creditCompletion,
                creditCompletionContainer.progress,
                creditCompletionContainer.percentile
            )
        } else {
            creditCompletionContainer.root.visibility = View.GONE
        }

        val coursesList = binding.coursesList
        // A null or empty list shows the empty view in place of the list.
        if (sisWidget.courses.isNullOrEmpty()) {
            coursesList.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE
        } else {
            coursesList.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE
            val dividerItemDecoration = DividerItemDecoration(
                coursesList.context,
                LinearLayoutManager.VERTICAL
            )
            val divider = ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)
            if (divider != null) {
                dividerItemDecoration.setDrawable(divider)
            }
            // Because setupUi repeats, this guard keeps dividers from stacking. Only the first
            // decoration is ever added, and later ones are dropped.
            if (coursesList.itemDecorationCount == 0) {
                coursesList.addItemDecoration(dividerItemDecoration)
            }

            // A new adapter is built on every render, replacing the list's previous adapter.
            val sisCourseAdapter = SisCourseAdapter(
                onItemClicked = { course ->
                    onCourseClicked(course)
                }
            )

            sisCourseAdapter.updateList(sisWidget.courses, true)
            coursesList.adapter = sisCourseAdapter
            coursesList.layoutManager = LinearLayoutManager(requireContext())
            coursesList.isNestedScrollingEnabled = true
        }
    }

    private fun onSisOptionsClicked(openInUrl: String?) {
        // Uses the first stored app connection whose type is "SIS". With no such connection, or no
        // connections at all, tapping the button does nothing.
        val sisConnection = getSharedPreferences().getAppConnections()?.find {
            it.type == "SIS"
        }

        // "Open in" appears only for a non-empty URL. Refresh calls getSisWidget with forceRefresh
        // for this connection's appId, and the result returns through sisDetailState to setupUi.
        sisConnection?.let { connection ->
            WidgetOptionsBottomSheetFragment(
                isOpenInVisible = !openInUrl.isNullOrEmpty(),
                proxyName = connection.name,
                callbackOpenIn = {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            getProfile(),
                            "INFO",
                            "SYSTEM_OPEN",
                        )
                    )
                    startActivity(IntentUtils.getForcedBrowserIntent(openInUrl))
                },
                isRefreshVisible = true,
                callbackRefresh = {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            getProfile(),
                            "INFO",
                            "SYSTEM_REFRESH",
                        )
                    )
                    viewModel.getSisWidget(connection.appId, forceRefresh = true)
                },
                isContactSupportVisible = true,
                callbackContactSupport = {
                    startActivity(IntentUtils.getForcedBrowserIntent("https://support.helpdesk.example/support/tickets/new"))
                }
            ).apply {
                // Inside apply, tag resolves to the sheet's own tag, which is still null because
                // the sheet has not been added yet.
                show(
                    parentFragmentManager,
                    tag
                )
            }
        }
    }

    private fun onCourseClicked(course: SisCourse) {
        val bundle = Bundle().apply {
            // SisCourse must be Serializable for the bundle; it is stored under the key "course".
            putSerializable("course", course)
        }
        findNavController().navigate(
            R.id.action_sisDetailFragment_to_courseOverviewFragment,
             bundle
        )
    }
}
