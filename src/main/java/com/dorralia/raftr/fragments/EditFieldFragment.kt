/*
 * Builds, in code, a form for one raft text field described by the EditField argument: a title, an
 * input preloaded with the current value, a remaining-character counter, an optional caption and a
 * Save button. Save maps the field to an API key and sends the trimmed text with patchRaft. On
 * success it pops the back stack; on failure it shows an error dialog and keeps the form.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.EditField
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Edits one text field of a raft (`edit_field`: name, tagline, description, welcome message or
 * rules) and saves it to the raft (`raft`), then goes back to the raft's settings.
 */
class EditFieldFragment : BaseFragment() {

    /**
     * There is no view model and, from setPresenterInstance, no presenter.
     */
    override val viewModel: BaseViewModel? = null
    private val disposables = CompositeDisposable()
    private var input: EditText? = null

    /**
     * Both values are read from the arguments on every access rather than cached.
     */
    private val field: EditField? get() = arguments?.getSerializableCompat("edit_field", EditField::class.java)
    private val raft: Raft? get() = arguments?.getSerializableCompat("raft", Raft::class.java)

    override fun getPageName(): String = "Edit Raft Field"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val field = field
        val counter = TextView(context)
        val input = EditText(context).apply {
            hint = field?.hint
            // Without a field description the input defaults to a single line.
            isSingleLine = field?.isSingleLine ?: true
            // A null or non-positive maxLength means no length filter is set.
            field?.maxLength?.takeIf { it > 0 }?.let { filters = arrayOf(InputFilter.LengthFilter(it)) }
            setText(field?.value)
        }
        // Kept for save and cleared in onDestroyView.
        this.input = input
        // Example: with maxLength 60 and 45 characters typed, the counter shows characters_left
        // with 15. Without a positive maxLength the counter text is null and shows nothing.
        fun updateCounter() {
            val max = field?.maxLength?.takeIf { it > 0 }
            counter.text = max?.let { getString(R.string.characters_left, it - input.length()) }
        }
        input.doAfterTextChanged { updateCounter() }
        // The first call covers the preloaded value before any typing happens.
        updateCounter()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = field?.title
                textSize = 20f
            })
            addView(input)
            addView(counter)
            field?.caption?.let { caption -> addView(TextView(context).apply { text = caption }) }
            addView(Button(context).apply {
                setText(R.string.save)
                setOnClickListener { save() }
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
        input = null
        super.onDestroyView()
    }

    private fun save() {
        // Without a raft argument, Save does nothing.
        val raft = raft ?: return
        // Tagline is sent as "teaser". Description, any unmatched field and a null field all go to
        // "description".
        val key = when (field?.field) {
            EditField.Field.Name -> "name"
            EditField.Field.Tagline -> "teaser"
            EditField.Field.WelcomeMessage -> "welcome_message"
            EditField.Field.Rules -> "rules"
            else -> "description"
        }
        // Only the changed key is sent, with surrounding whitespace trimmed from the text.
        disposables.add(RaftrApiService.getInstance().patchRaft(raft.pk, mapOf(key to input?.text.toString().trim()))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Raft>() {
                override fun onNext(t: Raft) {
                    // The returned raft is not used; leaving the screen is the only effect.
                    findNavController().popBackStack()
                }

                override fun onError(e: Throwable) {
                    // A failed save shows the generic error and stays on the form, so the user can
                    // retry.
                    ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
                }
            }))
    }
}
