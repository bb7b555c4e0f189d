/*
 * Presents a bottom sheet for editing a poll message's custom and pending responses, driven by bus
 * events. initViewWithMessage builds both adapters from a MessageDetail, fills in the counts and
 * limits, and wires the close and done buttons. Approve and remove events start API calls whose
 * disposables are collected in compositeSubscription and cleared along with the view. On success a
 * modified event carrying the message key is posted, and when an updated message later arrives on
 * the bus the sheet rebuilds itself and hides the wait overlay. On errors the sheet hides the
 * overlay and posts an error event instead.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.adapters.PollCustomResponseAdapter
import com.dorralia.raftr.adapters.PostPollOptionAdapter
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentEditPollResponsesBottomSheetBinding
import com.dorralia.raftr.events.posts.ApproveOptionEvent
import com.dorralia.raftr.events.posts.HideGlobalWaitOverlayEvent
import com.dorralia.raftr.events.posts.PollMessageUpdatedEvent
import com.dorralia.raftr.events.posts.PollOptionsModifiedErrorEvent
import com.dorralia.raftr.events.posts.PollOptionsModifiedSuccessEvent
import com.dorralia.raftr.events.posts.RemoveOptionEvent
import com.dorralia.raftr.events.posts.ShowGlobalWaitOverlayEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class EditPollResponsesBottomSheetFragment(): BaseBottomSheetDialogFragment() {

    /** Set by the caller's constructor; a sheet that the system recreates has none and closes. */
    private lateinit var message: MessageDetail

    constructor(message: MessageDetail) : this() {
        this.message = message
    }

    private lateinit var binding: FragmentEditPollResponsesBottomSheetBinding
    private var customOptionsAdapter: PollCustomResponseAdapter<*>? = null
    private var pendingOptionsAdapter: PostPollOptionAdapter? = null
    /**
     * Holds every in-flight API request started from the bus handlers, so that onDestroyView can
     * dispose of them together.
     */
    private val compositeSubscription = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditPollResponsesBottomSheetBinding.inflate(inflater, container, false)

        return binding.root
    }


    private fun onCloseClicked() {
        dismiss()
    }

    override fun getViewModel(): BaseViewModel? {
        return null
    }

    /**
     * Clearing disposes of pending requests, so their results no longer post events after the view
     * is gone. Using clear rather than dispose keeps the container usable if the view is created
     * again.
     */
    override fun onDestroyView() {
        compositeSubscription.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning right after dismiss is required, because initViewWithMessage reads message and
        // would throw on the uninitialized lateinit property.
        if (!::message.isInitialized) {
            dismiss()
            return
        }

        initViewWithMessage()
    }

    /**
     * Creates both adapters anew on every call, so calls from onPollMessageUpdated replace the old
     * lists instead of updating them. The method assumes the message has an author, an author key
     * and a poll, and the non-null assertions throw otherwise.
     */
    private fun initViewWithMessage() {
        //setup the adapters
        customOptionsAdapter = PostPollOptionAdapter(
            message.author!!,
            message.author!!.pk == profile.pk,
            message.poll!!
        ).apply {
            setEditMode(true)
        }

        customOptionsAdapter?.setCustomResponses(
            message.poll!!.options,
            profile,
            message.author!!.pk
        )

        pendingOptionsAdapter = PostPollOptionAdapter(
            message.author!!,
            message.poll!!,
            message.pendingResponses
        )

        // Must run after pendingOptionsAdapter is created, because it enables or disables pending
        // additions on that adapter.
        setCustomResponsesEditTitle()

        binding.customResponses.apply {
            closeButton.visibility = View.VISIBLE
            customResponsesSection.visibility = View.VISIBLE
            editResponsesButton.setText(R.string.done)
            ThemeUtils.setTextColor(editResponsesButton, ColorHelper.getPrimaryColor())
            pollCustomOptionsList.adapter = customOptionsAdapter as RecyclerView.Adapter<*>
            pollPendingOptionsList.adapter = pendingOptionsAdapter as RecyclerView.Adapter<*>

            // Passes the pending count and a fixed cap of 20 into the title string. A null or
            // empty list hides the whole section and skips the limit check.
            if(message.pendingResponses != null && message.pendingResponses!!.isNotEmpty()) {
                pendingResponsesSection.visibility = View.VISIBLE
                pendingResponsesTitle.text = getString(
                    R.string.pending_with_count,
                    message.pendingResponses!!.size,
                    20
                )
                checkPendingLimit()
            }
            else {
                pendingResponsesSection.visibility = View.GONE
            }

            closeButton.setOnClickListener {
                onCloseClicked()
            }

            editResponsesButton.setOnClickListener {
                onDoneClicked()
            }
        }
    }

    /**
     * availableSlots is 10 minus the options that are not counted as custom responses; for
     * example, 7 options with 3 custom gives 10 - (7 - 3) = 6 slots. The count equals the slots
     * only when the poll has exactly 10 options: 10 options with 3 custom gives 3 slots, which
     * shows the limit notice and turns off pending additions.
     */
    private fun setCustomResponsesEditTitle() {
        val customResponsesCount =  message.poll!!.getCustomResponsesCount(message.author!!.pk!!.toInt())
        val availableSlots = 10 - (message.poll!!.options.size - customResponsesCount)
        binding.customResponses.apply {
            customResponsesTitle.text = requireContext().getString(
                R.string.custom_responses_with_count,
                customResponsesCount,
                availableSlots
            )

            if(customResponsesCount == availableSlots) {
                customResponsesLimit.visibility = View.VISIBLE
                pendingOptionsAdapter?.setPendingAddEnabled(false)
            }
            else {
                customResponsesLimit.visibility = View.GONE
                pendingOptionsAdapter?.setPendingAddEnabled(true)
            }
        }
    }

    /**
     * Shows the limit notice only at exactly 20 pending responses. It assumes pendingResponses is
     * non-null, which the caller checks first.
     */
    private fun checkPendingLimit() {
        binding.customResponses.apply {
            if(message.pendingResponses!!.size == 20) {
                pendingResponsesLimit.visibility = View.VISIBLE
            }
            else {
                pendingResponsesLimit.visibility = View.GONE
            }
        }
    }

    private fun onDoneClicked() {
        dismiss()
    }

    /**
     * Shows the wait overlay before the request starts. On success the overlay stays up until
     * onPollMessageUpdated hides it after the reloaded message arrives.
     */
    @Subscribe
    fun onApproveCustomResponse(event: ApproveOptionEvent) {
        getBus().post(ShowGlobalWaitOverlayEvent())
        val approveSingleOptionObserver = RaftrApiService.getInstance()
            .approvePollCustomResponse(event.optionPk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object: CustomDisposableObserver<PollOptionRest>() {
                override fun onNext(result: PollOptionRest) {
                    //use the message ID to reload the updated message
                    getBus().post(PollOptionsModifiedSuccessEvent(message.pk))
                }

                override fun onError(e: Throwable) {
                    getBus().post(HideGlobalWaitOverlayEvent())
                    getBus().post(PollOptionsModifiedErrorEvent())
                }
            })

        compositeSubscription.add(approveSingleOptionObserver)
    }

    /**
     * Asks for confirmation first. Only the OK button shows the overlay and deletes; cancel just
     * closes the dialog and leaves the option in place.
     */
    @Subscribe
    fun onRemoveCustomResponse(event: RemoveOptionEvent) {
        ViewUtils.makeAlertDialog(
            requireContext(),
            requireContext().getString(R.string.remove_response),
            requireContext().getString(R.string.remove_response_confirmation_message),
            R.string.ok,
            { di, i ->
                getBus().post(ShowGlobalWaitOverlayEvent())
                deletePollOption(event.optionPk)
            },
            R.string.cancel,
            { dialog, i ->
                dialog.dismiss()
            },
            true
        ).show()
    }

    /**
     * Because the result type is Response<Void>, an HTTP error status arrives in onNext rather
     * than onError and is checked there. Both failure paths hide the overlay and post the same
     * error event.
     */
    private fun deletePollOption(optionPk: Long) {
        val deletePollOptionObserver = RaftrApiService.getInstance()
            .deletePollCustomResponse(optionPk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object: CustomDisposableObserver<Response<Void>>() {
                override fun onNext(result: Response<Void>) {
                    if (!result.isSuccessful) {
                        getBus().post(HideGlobalWaitOverlayEvent())
                        getBus().post(PollOptionsModifiedErrorEvent())
                        return
                    }
                    //use the message ID to reload the updated message
                    getBus().post(PollOptionsModifiedSuccessEvent(message.pk))
                }

                override fun onError(e: Throwable) {
                    getBus().post(HideGlobalWaitOverlayEvent())
                    getBus().post(PollOptionsModifiedErrorEvent())
                }
            })

        compositeSubscription.add(deletePollOptionObserver)
    }

    /**
     * Replaces the stored message with the reloaded one and rebuilds the lists and titles before
     * hiding the overlay that the approve or remove flow left showing.
     */
    @Subscribe
    fun onPollMessageUpdated(event: PollMessageUpdatedEvent) {
        message = event.message
        initViewWithMessage()
        getBus().post(HideGlobalWaitOverlayEvent())
    }

}
