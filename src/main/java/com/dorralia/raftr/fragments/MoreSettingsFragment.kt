/*
 * Builds a heading and one switch in code, with no layout file, and sets the switch from the raft
 * in the arguments. Each change the user makes sends a PATCH with users_can_leave to the API. If
 * the PATCH fails, the switch is flipped back under the revertingSwitch guard, so the flip does
 * not trigger another save, and an error dialog is shown.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The raft's (`raft`) remaining setting: whether its members may leave it. */
class MoreSettingsFragment : BaseFragment() {

    override val viewModel: BaseViewModel? = null
    private val disposables = CompositeDisposable()
    /**
     * Kept so the error callback can reach the switch; it is cleared in onDestroyView, so an error
     * that arrives later skips the revert.
     */
    private var membersCanLeaveSwitch: SwitchCompat? = null
    /**
     * True only while the error handler flips the switch back; the change listener ignores changes
     * made then.
     */
    private var revertingSwitch = false

    /**
     * Deserializes from the arguments on every read, so onCreateViewEvent reads it once into a
     * local.
     */
    private val raft: Raft? get() = arguments?.getSerializableCompat("raft", Raft::class.java)

    override fun getPageName(): String = "Raft More Settings"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val raft = raft
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setText(R.string.more_settings)
                textSize = 20f
            })
            addView(SwitchCompat(context).apply {
                setText(R.string.members_can_leave)
                // Unchecked when there is no raft or its flag is false.
                isChecked = raft?.isUsersCanLeave == true
                // With no raft the switch still toggles, but nothing is saved.
                setOnCheckedChangeListener { _, checked -> if (!revertingSwitch) raft?.let { save(it, checked) } }
                membersCanLeaveSwitch = this
            })
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackPageViewed()
    }

    override fun onDestroyView() {
        disposables.clear()
        membersCanLeaveSwitch = null
        super.onDestroyView()
    }

    private fun save(raft: Raft, usersCanLeave: Boolean) {
        // Only users_can_leave is sent. Each toggle starts its own request.
        disposables.add(RaftrApiService.getInstance().patchRaft(raft.pk, mapOf("users_can_leave" to usersCanLeave))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Raft>() {
                // On success the switch already shows the saved value, so nothing changes.
                override fun onNext(t: Raft) {}

                // Example: the user turns the switch on, the PATCH fails, and the switch is set
                // back to off with the guard raised, so no second PATCH goes out.
                override fun onError(e: Throwable) {
                    membersCanLeaveSwitch?.let {
                        revertingSwitch = true
                        it.isChecked = !usersCanLeave
                        revertingSwitch = false
                    }
                    // The dialog is shown even when the view, and with it the switch, is already
                    // gone.
                    ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
                }
            }))
    }
}
