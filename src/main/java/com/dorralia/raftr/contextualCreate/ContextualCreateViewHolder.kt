/*
 * Styles one chip in a row of create options and wires its tap to the callback that matches its
 * ContextualCreateTypes value. The private highlighted flag is fixed when the holder is built, and
 * it decides which of two when-blocks bind uses. Each branch loads the type's icon, passes it to
 * one of two styling helpers that set the label's text, colours, icon and background tint, and
 * then replaces the root's click listener. Nothing is kept between binds except what those calls
 * leave on the views.
 */
package com.dorralia.raftr.contextualCreate

import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * Each callback is called only from the click listener set for its matching type.
 * CONTEXTUAL_CREATE uses globalCreateCallback. The binding's filterLabel is restyled on every
 * bind, and its root is the clickable view.
 */
class ContextualCreateViewHolder(val postCallback: () -> (Unit),
                                 val eventCallback: () -> (Unit),
                                 val pollCallback: () -> (Unit),
                                 val chatCallback: () -> (Unit),
                                 val photoCallback: () -> (Unit),
                                 val videoCallback: () -> (Unit),
                                 val gifCallback: () -> (Unit),
                                 val fileCallback: () -> (Unit),
                                 val announcementCallback: () -> (Unit),
                                 val checklistCallback: () -> (Unit),
                                 val guideCallback: () -> (Unit),
                                 val directoryCallback: () -> (Unit),
                                 val virtualTourCallback: () -> (Unit),
                                 val channelCallback: () -> (Unit),
                                 val globalCreateCallback: () -> (Unit),
                                 private val highlighted: Boolean,
                                 val binding: ItemEventsFilterBinding) :
    ContextualCreateAdapter.BaseViewHolder<ContextualCreateAdapter.ContextualCreateTypes>(binding.root) {

    /**
     * When a type has no branch on the active path, it falls to an empty else. That case leaves
     * the label text, colours, icon and click listener as an earlier bind set them.
     */
    override fun bind(item: ContextualCreateAdapter.ContextualCreateTypes) {

        // Highlighted holders handle only POST, EVENT, CHAT and POLL. Any other type gets no
        // styling and no listener from this bind.
        if (highlighted) {
            when (item) {
                ContextualCreateAdapter.ContextualCreateTypes.POST -> {
                    setUpHighlightedBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_post_solid))

                    // setOnClickListener replaces the root's previous listener. Rebinding a holder
                    // to another type therefore switches which callback a tap runs, and listeners
                    // do not pile up.
                    binding.root.setOnClickListener {
                        postCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.EVENT -> {
                    setUpHighlightedBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_event_solid))


                    binding.root.setOnClickListener {
                        eventCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.CHAT -> {
                    setUpHighlightedBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_messages_multi_solid))


                    binding.root.setOnClickListener {
                        chatCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.POLL -> {
                    setUpHighlightedBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_poll_solid))


                    binding.root.setOnClickListener {
                        pollCallback()
                    }
                }

                else -> {
                }
            }
        } else {
            // Non-highlighted holders handle fifteen types. PHOTO through CONTEXTUAL_CREATE appear
            // only on this path, so they get no case in highlighted mode.
            when (item) {
                ContextualCreateAdapter.ContextualCreateTypes.POST -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_post_solid))


                    binding.root.setOnClickListener {
                        postCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.EVENT -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_event_solid))


                    binding.root.setOnClickListener {
                        eventCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.CHAT -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_messages_multi_solid))


                    binding.root.setOnClickListener {
                        chatCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.POLL -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_poll_solid))


                    binding.root.setOnClickListener {
                        pollCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.PHOTO -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_image_solid))


                    binding.root.setOnClickListener {
                        photoCallback()

                    }
                }
                // VIDEO and GIF load outline icons, while most other types here load solid ones.
                // setUpBinding tints each icon the same way, whichever one is loaded.
                ContextualCreateAdapter.ContextualCreateTypes.VIDEO -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_video_outline))


                    binding.root.setOnClickListener {
                        videoCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.GIF -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_gif_outline))


                    binding.root.setOnClickListener {
                        gifCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.FILE -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_attach_solid))


                    binding.root.setOnClickListener {
                        fileCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.ANNOUNCEMENT -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_pinned_announcement))


                    binding.root.setOnClickListener {
                        announcementCallback()

                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.CHECKLIST -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_check_all))


                    binding.root.setOnClickListener {
                        checklistCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.GUIDE -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_guide))


                    binding.root.setOnClickListener {
                        guideCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.DIRECTORY -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_members_solid))


                    binding.root.setOnClickListener {
                        directoryCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.VIRTUAL_TOUR -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_virtual_tour))


                    binding.root.setOnClickListener {
                        virtualTourCallback()
                    }
                }
                ContextualCreateAdapter.ContextualCreateTypes.CHANNEL -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_raft_channel_solid))

                    binding.root.setOnClickListener {
                        channelCallback()
                    }
                }
                // This type still goes through setUpBinding. Its look therefore depends on its
                // typeResId: a positive id gives the tinted style with the type's own label, and
                // any other value gives the white-on-primary "create" style.
                ContextualCreateAdapter.ContextualCreateTypes.CONTEXTUAL_CREATE -> {
                    setUpBinding(binding, item, ContextCompat.getDrawable(
                            binding.root.context,
                            R.drawable.ic_add_solid))

                    binding.root.setOnClickListener {
                        globalCreateCallback()
                    }
                }
                else -> {
                }
            }
        }
    }


    /**
     * In the highlighted style, the label text comes from the create_format string with the type's
     * own string as its argument. The text and icon are white on a background tinted with the
     * primary colour. A null drawable leaves the label without an icon and skips the tint.
     */
    private fun setUpHighlightedBinding(binding: ItemEventsFilterBinding, type: ContextualCreateAdapter.ContextualCreateTypes, drawable: Drawable?) {
        binding.filterLabel.apply {
            // type.typeResId is passed straight to getString. A type used here must therefore
            // carry a valid string resource, or the lookup throws.
            text = binding.root.context.getString(R.string.create_format,  binding.root.context.getString(type.typeResId))

            setTextColor(ContextCompat.getColor(binding.root.context, R.color.white))
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            compoundDrawablePadding = 0
            // The tint is applied after the drawable is attached to the label. A null drawable is
            // skipped through the safe call.
            drawable?.setTint(ContextCompat.getColor(binding.root.context, R.color.white))
            ThemeUtils.setBackgroundTintListColor(binding.filterLabel, ColorHelper.primaryColor)
        }
    }

    /**
     * Picks one of two looks from type.typeResId. A positive id gives primary-coloured text and
     * icon on a background of ten-percent primary, labelled with the type's string. Any other
     * value gives white text and icon on a full primary background, labelled with the generic
     * create string. Both looks end by attaching the icon at the start of the label.
     */
    private fun setUpBinding(binding: ItemEventsFilterBinding, type: ContextualCreateAdapter.ContextualCreateTypes, drawable: Drawable?) {

        binding.filterLabel.apply {
            val context = binding.root.context
            // Android resource ids are nonzero, so a value above zero marks a real string
            // resource. Zero or less is treated as having no label of its own.
            if (type.typeResId > 0) {
                // Color.parseColor throws IllegalArgumentException if ColorHelper.primaryColor is
                // not a colour string it can parse. The same value feeds the icon tint and
                // background here.
                setTextColor(Color.parseColor(ColorHelper.primaryColor))
                ThemeUtils.tintResource(drawable, ColorHelper.primaryColor)
                // The background gets a lighter variant derived from the primary colour, so the
                // primary-coloured text stays readable on it.
                ThemeUtils.setBackgroundTintListColor(binding.filterLabel, ColorHelper.getTenPercentColor(ColorHelper.primaryColor))
                text = context.getString(type.typeResId)
            } else {
                val white = ContextCompat.getColor(context, R.color.white)
                setTextColor(white)
                // A SRC_ATOP filter paints white only where the icon already has pixels. The
                // icon's shape and alpha are kept while its colours are replaced.
                drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(white, BlendModeCompat.SRC_ATOP)
                ThemeUtils.setBackgroundTintListColor(binding.filterLabel, ColorHelper.primaryColor)
                text = context.getString(R.string.create)
            }
            // The icon is attached only after it has been tinted or filtered, in both branches.
            // Intrinsic bounds keep the icon's own size, and zero padding places it right against
            // the text.
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            compoundDrawablePadding = 0
        }
    }

}
