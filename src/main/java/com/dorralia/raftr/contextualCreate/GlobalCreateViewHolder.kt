/*
 * Binds the single global create item. Each bind tints the createBackground image with the primary
 * colour and makes a tap on the root call globalCreateCallback. The item passed to bind is not
 * read.
 */
package com.dorralia.raftr.contextualCreate

import com.dorralia.raftr.databinding.ItemGlobalCreateBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class GlobalCreateViewHolder(val globalCreateCallback: () -> (Unit),
                        val binding: ItemGlobalCreateBinding): ContextualCreateAdapter.BaseViewHolder<ContextualCreateAdapter.ContextualCreateTypes>(binding.root) {


    override fun bind(item: ContextualCreateAdapter.ContextualCreateTypes) {
        ThemeUtils.setImageTintColor(binding.createBackground, ColorHelper.primaryColor)

        binding.root.setOnClickListener {
            globalCreateCallback()
        }

    }
}
