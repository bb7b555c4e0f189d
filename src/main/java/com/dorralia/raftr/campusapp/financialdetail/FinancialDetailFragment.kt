/*
 * Shows a student's financial summary: the outstanding balance, plus lists of upcoming and past
 * payments whose rows open the payment link in a browser. The screen is first drawn from a
 * FinResponse passed in the fragment arguments, then redrawn by setupUi whenever the shared view
 * model emits a loaded financial detail state. A separate loading LiveData toggles the spinner.
 * When upcoming payments exist, the options button opens a bottom sheet that can open the
 * financial system, refresh it through the view model, or open a support page.
 */
package com.dorralia.raftr.campusapp.financialdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.FinResponse
import com.dorralia.raftr.campusapp.Payment
import com.dorralia.raftr.campusapp.WidgetOptionsBottomSheetFragment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentFinancialDetailBinding
import com.dorralia.raftr.utils.IntentUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FinancialDetailFragment : BaseFragment() {

    companion object {
        const val FIN_DATA = "fin_data"
    }

    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so state and loading flags
     * are shared with other fragments of that activity.
     */
    override val viewModel: FinancialDetailViewModel by sharedViewModel()
    private lateinit var binding: FragmentFinancialDetailBinding

    /**
     * Both adapters are fields, so the second and later calls to setupUi refill the same adapter
     * instances.
     */
    private val upcomingAdapter = PaymentsAdapter {
        onPaymentClicked(it)
    }

    /**
     * Built with true as its first argument; both lists route row clicks to onPaymentClicked.
     */
    private val pastAdapter = PaymentsAdapter(true) {
        onPaymentClicked(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFinancialDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs while STARTED and is cancelled below that state, then restarts when
            // the fragment is started again.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.financialDetailState.collect {
                    handleFinancialDetailState(it)
                }
            }
        }
        observeLoadingState()

        // Throws if the arguments or the FIN_DATA entry are missing, so callers must always supply
        // a serialized FinResponse.
        val finData = requireArguments().getSerializableCompat(FIN_DATA, FinResponse::class.java) as FinResponse
        setupUi(finData)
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

    override fun hideLoading() {
        binding.loading.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loading.visibility = View.VISIBLE
    }


    private fun setupUi(finData: FinResponse) {
        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Null and empty lists hide the button, so the index 0 access below only runs when there
        // is at least one upcoming payment.
        if (finData.upcomingPayments.isNullOrEmpty()) {
            binding.moreButton.visibility = View.GONE
        } else {
            binding.moreButton.visibility = View.VISIBLE
            binding.moreButton.setOnClickListener {
                // The URL is read from the finData passed to this setupUi call, so after a reload
                // the button uses the newer first payment.
                onFinancialOptionsClicked(finData.upcomingPayments[0].paymentUrl)
            }
        }

        // String.format uses the default locale, so 1234.5 renders as "$1234.50" in English but
        // with a comma decimal separator in some locales.
        binding.balance.text = "$" + "%.2f".format(finData.outstandingBalance)

        if (finData.upcomingPayments.isNullOrEmpty()) {
            binding.upcomingPaymentsList.visibility = View.GONE
            binding.emptyUpcomingPayments.visibility = View.VISIBLE
        } else {
            binding.upcomingPaymentsList.visibility = View.VISIBLE
            binding.emptyUpcomingPayments.visibility = View.GONE
            // The list is handed to the adapter before the adapter is attached to the
            // RecyclerView.
            upcomingAdapter.updateList(finData.upcomingPayments, true)
            binding.upcomingPaymentsList.adapter = upcomingAdapter
        }

        if (finData.lastPayments.isNullOrEmpty()) {
            binding.pastPaymentsList.visibility = View.GONE
            binding.emptyPastPayments.visibility = View.VISIBLE
        } else {
            binding.pastPaymentsList.visibility = View.VISIBLE
            binding.emptyPastPayments.visibility = View.GONE
            pastAdapter.updateList(finData.lastPayments, true)
            binding.pastPaymentsList.adapter = pastAdapter
        }
    }

    /**
     * Both the refresh and open callbacks send an analytics event before acting. Refresh calls
     * getFinWidget with the FIN connection's appId, and any FinancialDetailWidgetLoaded state that
     * the view model emits afterwards redraws this screen through the collector in onViewCreated.
     */
    private fun onFinancialOptionsClicked(openInUrl: String) {
        // Options are only offered when a financial system connection exists
        sharedPreferences.appConnections?.firstOrNull { it.type == "FIN" }?.let { appConnection ->
            val dialog = WidgetOptionsBottomSheetFragment(
                isOpenInVisible = true,
                proxyName = appConnection.name,
                callbackOpenIn = {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            profile = this.profile,
                            widget = "FINANCE",
                            widgetAction = "SYSTEM_OPEN"
                        )
                    )
                    startActivity(IntentUtils.getForcedBrowserIntent(openInUrl))
                },
                isRefreshVisible = true,
                callbackRefresh = {
                    Analytics.with(requireContext()).track(
                        TrackProfile.onWidgetOpen(
                            profile = this.profile,
                            widget = "FINANCE",
                            widgetAction = "SYSTEM_REFRESH"
                        )
                    )
                    viewModel.getFinWidget(appConnection.appId, true)
                },
                isContactSupportVisible = true,
                callbackContactSupport = {
                    startActivity(IntentUtils.getForcedBrowserIntent("https://support.campusapp.example/support/tickets/new"))
                }
            )
            // If no FIN connection exists, the let block is skipped and tapping the button does
            // nothing.
            dialog.show(parentFragmentManager, dialog.tag)
        }
    }

    private fun onPaymentClicked(payment: Payment) {
        // Rows without a payment URL are ignored instead of starting a browser intent with an
        // empty address.
        if (payment.paymentUrl.isNotEmpty())
            startActivity(IntentUtils.getForcedBrowserIntent(payment.paymentUrl))
    }

    /**
     * Only the loaded state changes the UI. Every other state falls into the empty branch.
     */
    private fun handleFinancialDetailState(financialDetailState: FinancialDetailState) {
        return when (financialDetailState) {
            is FinancialDetailState.FinancialDetailWidgetLoaded -> {
                setupUi(financialDetailState.financialDetail)
            }

            else -> {}
        }
    }

    private fun observeLoadingState() {
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed.
        // States other than Loading and OnIdle leave the spinner as it is.
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
                else -> {}
            }
        }
    }

}
