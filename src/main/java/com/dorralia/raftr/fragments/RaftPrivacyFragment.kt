/*
 * Shows and edits one raft's privacy. onViewCreated reads the raft from the fragment arguments,
 * sets three radio buttons and three visibility toggles from it, disables restricted choices and
 * wires two buttons, each of which sends one request through send. Requests run on an IO thread
 * and report back on the main thread. All their subscriptions sit in one CompositeDisposable,
 * which is cleared when the view is destroyed. Saving pops the back stack, a sent contact message
 * clears its field, and any failure shows a generic error dialog.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRaftPrivacyBottomSheetBinding
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A raft's privacy (`raft`), with the same choices as when it was created: public, private (by
 * request) or secret (invite only, hidden from search), and what non-members may see. Where the
 * community restricts private or secret rafts (and the user is not pro), that choice is off and a
 * message to the admins is offered. Saving changes the raft and goes back.
 */
class RaftPrivacyFragment : BaseFragment() {

    override val viewModel: BaseViewModel? = null
    /**
     * Holds the subscriptions of both kinds of request, so onDestroyView can drop them together.
     */
    private val disposables = CompositeDisposable()
    private lateinit var binding: FragmentRaftPrivacyBottomSheetBinding

    /**
     * Decoded from the arguments on every read, so onViewCreated reads it once into a local.
     */
    private val raft: Raft? get() = arguments?.getSerializableCompat("raft", Raft::class.java)

    override fun getPageName(): String = "Raft Privacy"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRaftPrivacyBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a raft, nothing is bound, no listener is set and no page view is tracked.
        val raft = raft ?: return
        val community = profile.activeCommunity
        with(binding) {
            when {
                raft.membership == Raft.MembershipType.OPEN -> publicRadio.isChecked = true
                // A non-open raft that is visible in search shows as private, and any other
                // non-open raft shows as secret; the BY_REQUEST or INVITE_ONLY value itself is not
                // checked here.
                raft.isVisibleSearchAndExplore -> privateRadio.isChecked = true
                else -> secretRadio.isChecked = true
            }
            membersVisible.isChecked = raft.isMembersVisibleNonMembers
            messagesVisible.isChecked = raft.isMessagesVisibleNonMembers
            postsVisible.isChecked = raft.isPostsVisibleNonMembers
            // With no active community, null != true holds, so the choice stays enabled. Disabling
            // a radio does not uncheck it, so a raft that is already private keeps that choice
            // when saved.
            privateRadio.isEnabled = profile.isPro || community?.isRestrictPrivateRafts != true
            secretRadio.isEnabled = profile.isPro || community?.isRestrictSecretRafts != true
            // Example: a pro user has both radios enabled, so the contact area is hidden; a
            // non-pro user in a community that restricts only secret rafts has secret disabled, so
            // the contact area is shown.
            contactContainer.visibility = if (privateRadio.isEnabled && secretRadio.isEnabled) View.GONE else View.VISIBLE
            contactButton.setOnClickListener {
                val message = contactMessage.text.toString()
                // Blank or whitespace-only text sends nothing and leaves the field as it is.
                if (message.isNotBlank()) {
                    send(RaftrApiService.getInstance().postContact(
                        mapOf("subject" to getString(R.string.raft_privacy_restricted), "message" to message, "raft_id" to raft.pk)
                    )) { contactMessage.setText("") }
                }
            }
            saveButton.setOnClickListener {
                val membership = when {
                    privateRadio.isChecked -> Raft.MembershipType.BY_REQUEST
                    secretRadio.isChecked -> Raft.MembershipType.INVITE_ONLY
                    else -> Raft.MembershipType.OPEN
                }
                // Only the secret choice sends false for search visibility; public and private
                // both send true.
                send(RaftrApiService.getInstance().patchRaft(raft.pk, mapOf(
                    "membership" to membership,
                    "visible_search_and_explore" to !secretRadio.isChecked,
                    "members_visible_non_members" to membersVisible.isChecked,
                    "messages_visible_non_members" to messagesVisible.isChecked,
                    "posts_visible_non_members" to postsVisible.isChecked
                ))) { findNavController().popBackStack() }
            }
        }
        trackPageViewed()
    }

    override fun onDestroyView() {
        // Clearing disposes requests that are still running, so their callbacks cannot touch a
        // destroyed view, and the container stays usable for the next view.
        disposables.clear()
        super.onDestroyView()
    }

    private fun <T : Any> send(request: Observable<T>, onDone: () -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                // Runs onDone once for each item the request emits.
                override fun onNext(t: T) = onDone()

                override fun onError(e: Throwable) {
                    ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
                }
            }))
    }
}
