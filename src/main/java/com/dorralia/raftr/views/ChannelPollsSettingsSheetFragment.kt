/*
 * A bottom sheet of actions for one post identified by an archive pk: toggle its bookmark, delete
 * it if it is the user's own, or report it otherwise. The host must pass is_mine, is_bookmarked,
 * archive_pk and archive_timestamp as arguments. onCreateView copies them into fields before
 * onViewCreated reads them. Every action posts an event on the shared bus keyed by the pk, and the
 * sheet itself changes nothing else.
 */
package com.dorralia.raftr.views

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.events.channelpolls.AddBookmark
import com.dorralia.raftr.events.bookmarks.RemoveBookmark
import com.dorralia.raftr.events.messages.DeleteDMMessageEvent
import com.dorralia.raftr.events.messages.ReportDmMessageEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import java.text.SimpleDateFormat

class ChannelPollsSettingsSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // requireArguments throws when no bundle was set; an absent key reads as false or 0.
        isMine = requireArguments().getBoolean("is_mine")
        isBookmarked = requireArguments().getBoolean("is_bookmarked")
        pk = requireArguments().getLong("archive_pk")
        timestamp = requireArguments().getLong("archive_timestamp")
        return inflater.inflate(R.layout.fragment_channel_polls_settings_bottom_sheet, container, false)
    }

    /**
     * These defaults are always overwritten in onCreateView, which runs before onViewCreated.
     */
    private var isMine : Boolean = false
    private var isBookmarked : Boolean = false
    private var pk : Long = 0
    private var timestamp : Long = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(R.id.channel_polls_settings_title)
        // The title joins the readable date, a dot separator and a 12-hour clock time. For
        // example, 14:05 formats as "02:05 PM", because format accepts the Long as epoch
        // milliseconds.
        val sdf1 = SimpleDateFormat("hh:mm a")
        title.text = ViewUtils.getLegibleTimestamp(timestamp) + " " + getString(R.string.dot_separator) + " " + sdf1.format(timestamp)


        val bookmarkButton = view.findViewById<RelativeLayout>(R.id.channel_polls_settings_bookmark_container)
        val bookmarkTitle = view.findViewById<TextView>(R.id.channel_polls_settings_bookmark_title)
        val bookmarkIcon = view.findViewById<ImageView>(R.id.channel_polls_settings_bookmark_icon)

        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_solid)

        // The click listener is picked once from the starting state. A tap posts the event, flips
        // the field and swaps the label and tint in place without closing the sheet.
        if (isBookmarked){
            bookmarkTitle.text = getString(R.string.remove_bookmark)

            ThemeUtils.setImageTintColor(bookmarkIcon, ColorHelper.getSecondaryColor())
            bookmarkButton.setOnClickListener {
                BusProvider.getInstance().post(RemoveBookmark(pk))
                isBookmarked = false

                bookmarkTitle.text = getString(R.string.bookmark)
                // The removed state uses the grey color resource, and the bookmarked state uses
                // the theme's secondary color.
                bookmarkIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            }
        } else {
            bookmarkTitle.text = getString(R.string.bookmark)
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_solid)
            bookmarkButton.setOnClickListener {
                BusProvider.getInstance().post(AddBookmark(pk))
                isBookmarked = true

                bookmarkTitle.text = getString(R.string.remove_bookmark)

                ThemeUtils.setImageTintColor(bookmarkIcon, ColorHelper.getSecondaryColor())
            }
        }

        val flagButton = view.findViewById<RelativeLayout>(R.id.channel_polls_settings_flag_container)
        val deleteButton = view.findViewById<RelativeLayout>(R.id.channel_polls_settings_delete_container)

        // Own posts get delete behind a confirmation, and anyone else's get report; exactly one of
        // the two rows is visible.
        if (isMine) {
            flagButton.visibility = View.GONE
            deleteButton.visibility = View.VISIBLE

            deleteButton.setOnClickListener {
                // Both dialog buttons close the dialog and the sheet. Only Delete posts the event,
                // after dismissing, with the pk as a decimal string, so 42 becomes "42".
                val alert = ViewUtils.makeAlertDialog(requireContext(),
                    R.string.delete_post_confirmation,
                    R.string.cancel,
                    { dialog, _ ->
                        dialog.dismiss()
                        dismiss()
                    },
                    R.string.delete,
                    { dialog, _ ->
                        dialog.dismiss()
                        dismiss()
                        BusProvider.getInstance().post(DeleteDMMessageEvent(pk.toString()))
                    })
                alert.show()
            }
        } else {
            flagButton.visibility = View.VISIBLE

            flagButton.setOnClickListener {
                // Reporting sends the pk as a string, has no confirmation step, and closes the
                // sheet at once.
                BusProvider.getInstance().post(ReportDmMessageEvent(pk.toString()))
                dismiss()
            }
        }
    }
}
