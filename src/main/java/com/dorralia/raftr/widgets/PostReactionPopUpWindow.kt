/*
 * Shows a row of reaction emoji in a popup anchored below a view. Tapping one passes that
 * reaction's string resource to callbackReact and closes the popup. An optional plus button runs
 * callbackAddAnotherReaction instead and then closes the popup.
 */
package com.dorralia.raftr.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentPostReactionsBinding

/**
 * Only whether plusSign is null matters: passing false still shows the plus button.
 */
class PostReactionPopUpWindow(val callbackReact: (reaction: String) -> Unit, val plusSign:Boolean?=null, val callbackAddAnotherReaction:(()-> Unit)?=null) {

    fun showPopupWindow(view: View){
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = FragmentPostReactionsBinding.inflate(inflater)
        val root = binding.root
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        val width = WindowManager.LayoutParams.WRAP_CONTENT
        // The last argument makes the popup focusable, so it takes input focus while it is shown.
        val popupWindow = PopupWindow(root, width, height, true)
        popupWindow.elevation = 10f // Adjust elevation value as needed

        // Offsets of 0, 0 place the popup's top-left corner at the anchor's bottom-left corner.
        popupWindow.showAsDropDown(view, 0, 0)
        val context = binding.root.context

        binding.heart.setOnClickListener {
            onReactionClicked(context.getString(R.string.heart_reaction), popupWindow)
        }

        binding.thumbsUp.setOnClickListener {
            onReactionClicked(context.getString(R.string.thumbs_up_reaction), popupWindow)
        }

        binding.laugh.setOnClickListener {
            onReactionClicked(context.getString(R.string.laugh_reaction), popupWindow)
        }

        binding.clap.setOnClickListener {
            onReactionClicked(context.getString(R.string.clap_reaction), popupWindow)
        }

        binding.cry.setOnClickListener {
            onReactionClicked(context.getString(R.string.cry_reaction), popupWindow)
        }

        if(plusSign !=null){
            binding.plus.visibility = View.VISIBLE
            binding.plus.setOnClickListener{
                // If the callback is null, the popup is still dismissed, so the tap always closes
                // it.
                callbackAddAnotherReaction?.invoke()
                popupWindow.dismiss()
            }
        }else{
            binding.plus.visibility= View.GONE
        }

    }

    /**
     * Every reaction button goes through this method, so the callback always runs before the popup
     * closes.
     */
    private fun onReactionClicked(emoji:String, popupWindow: PopupWindow){
        callbackReact(emoji)
        popupWindow.dismiss()
    }
}
