/*
 * Edits the options of a poll. Each row holds one option's text, a character counter, an optional
 * image and a remove button. The adapter owns the option list, which starts with two empty
 * options, and text edits write straight into it, so the list returned by getPollOptions carries
 * the current text. Edits, removals and image taps are reported through the nullable callbacks,
 * and addNewItem appends a row that takes focus on its first bind.
 */
package com.dorralia.raftr.adapters

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.PollOption
import com.dorralia.raftr.databinding.ItemPollOptionBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class PollOptionsAdapter(
    private val imagesAllowed: Boolean = true
) : RecyclerView.Adapter<PollOptionsAdapter.PollOptionViewHolder>() {

    var callbackOptionChanged: (() -> Unit)? = null
    var callbackOptionRemoved: (() -> Unit)? = null
    var callbackAddMedia: ((option: PollOption) -> Unit)? = null

    /**
     * Set by addNewItem and cleared when the last row is bound, so only the appended row requests
     * focus and every other bound row clears it.
     */
    private var isAddingOption = false

    inner class PollOptionViewHolder(
        val binding: ItemPollOptionBinding, callbackOptionChanged: (() -> Unit)?
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.optionText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Uses the holder's current position and skips the update while the holder has
                    // none. Calling setText during binding also runs this watcher, which writes
                    // the same text back.
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    options[position].text = s?.toString()
                    // The counter is MAX_LENGTH minus the typed length, so "Yes" leaves 47. A null
                    // Editable counts as empty.
                    binding.optionCharsLeft.text = (MAX_LENGTH - (s?.length ?: 0)).toString()
                    callbackOptionChanged?.invoke()
                }
            })
            binding.optionText.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        binding.optionCharsLeft.visibility = View.VISIBLE
                        ThemeUtils.setBackgroundTintListColor(binding.optionContainer, ColorHelper.getPrimaryColor())
                    } else {
                        binding.optionCharsLeft.visibility = View.GONE
                        binding.optionContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(binding.root.context, R.color.lighter_grey))
                    }
                }

            }
        }
    }

    private val options = mutableListOf(PollOption(), PollOption())

    private var imageMandatory = false

    companion object {
        private const val MAX_LENGTH = 50
    }

    /**
     * The option-changed callback is captured when the holder is created, so assigning
     * callbackOptionChanged after holders exist does not reach them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PollOptionViewHolder =
        PollOptionViewHolder(ItemPollOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false), this.callbackOptionChanged)

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: PollOptionViewHolder, position: Int) {
        val option = options[position]
        val context = holder.binding.root.context

        with (holder.binding) {
            requiredLabel.visibility = if (position > 1) View.GONE else View.VISIBLE

            optionText.hint = context.getString(R.string.option_number, position + 1)

            if (isAddingOption && position == options.size - 1) {
                optionText.requestFocus()
                isAddingOption = false
            } else {
                optionText.clearFocus()
            }

            if (!TextUtils.isEmpty(option.text)) {
                optionText.setText(option.text)
                optionCharsLeft.text = (MAX_LENGTH - option.text!!.length).toString()
            } else {
                optionText.setText("")
                optionCharsLeft.text = MAX_LENGTH.toString()
            }

            // The remove button is shown only when there are more than two options, so the list
            // never drops below two.
            optionRemoveButton.visibility = if(itemCount > 2) View.VISIBLE else View.GONE

            if (imagesAllowed) setPollOptionImage(this, imageMandatory, option, position)

            setMediaButtonVisibility(option, optionText.isFocused, optionMedia, optionCharsLeft)

            optionRemoveButton.setOnClickListener {
                // Removes the option at the bound position and recomputes imageMandatory from the
                // remaining media. It then rebinds every row so that hints, required labels and
                // remove buttons match the new numbering.
                options.removeAt(position)
                callbackOptionRemoved?.invoke()
                validateImageMandatory()
                notifyDataSetChanged()
                optionText.clearFocus()
            }

            optionMedia.setOnClickListener { callbackAddMedia?.invoke(option) }

            // Replaces the focus listener set in the holder's init, so after binding, focus
            // changes only update the media button and counter visibility.
            optionText.setOnFocusChangeListener { _, isFocused ->
                setMediaButtonVisibility(option, isFocused, optionMedia, optionCharsLeft)
            }
        }
    }

    /**
     * Hides the media button and counter when the field is unfocused, images are not mandatory and
     * the option has no media. It shows them when images are mandatory, when media exists, or when
     * the field is focused and images are allowed. A focused field with images disallowed and no
     * media matches neither case and keeps its previous visibility.
     */
    private fun setMediaButtonVisibility(
        option: PollOption,
        isFocused: Boolean,
        optionMedia: ImageView,
        optionCharsLeft: TextView
    ) {
        if (!isFocused && !imageMandatory && option.media == null) {
            optionMedia.visibility = View.INVISIBLE
            optionCharsLeft.visibility = View.GONE

        } else if (imageMandatory || option.media != null || (isFocused && imagesAllowed)) {
            optionMedia.visibility = View.VISIBLE
            optionCharsLeft.visibility = View.VISIBLE

        }
    }

    override fun getItemCount(): Int = options.size

    @SuppressLint("NotifyDataSetChanged")
    fun addNewItem() {
        options.add(PollOption())
        isAddingOption = true
        notifyItemInserted(options.size - 1)
    }

    /**
     * Only stores the flag, and rows pick it up on their next bind.
     */
    fun setImageMandatory(isMandatory: Boolean) {
        imageMandatory = isMandatory
    }

    fun getPollOptions(): List<PollOption> = options

    /**
     * Turns imageMandatory on when any remaining option has media and off when none does.
     */
    private fun validateImageMandatory() {
        imageMandatory = options.any { it.media != null }
    }
}
