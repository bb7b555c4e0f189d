/*
 * Applies colours given as strings to Android views and drawables. Every string colour goes
 * through parseColor, which wraps Color.parseColor and, on a string it cannot parse, falls back to
 * the app's background colour resource instead of throwing. Several helpers derive a faded colour
 * by replacing the '#' with '#1A', giving an ARGB value at about 10% opacity, and pair it with the
 * primary colour from ColorHelper for enabled and disabled looks. The helpers are stateless
 * functions on the companion object and keep no state between calls.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.CompoundButtonCompat

import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication

class ThemeUtils {

    companion object {

        fun setTextColor(tv: TextView, color: String) {
            tv.setTextColor(parseColor(color))
        }

        /**
         * SRC_ATOP keeps the drawable's shape and alpha but paints it in the given colour; a null
         * background skips the filter and clears the view's background.
         */
        fun setTextBackgroundColor(tv: TextView, background: Drawable?, color: String) {
            background?.colorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(
                    parseColor(color), BlendModeCompat.SRC_ATOP
                )
            tv.background = background
        }

        fun setViewBackgroundColor(v: View, color: String) {
            v.setBackgroundColor(parseColor(color))
        }

        fun setImageTintColor(iv: ImageView, color: String) {
            // SRC_IN keeps only the image's alpha mask and fills it with the colour, so a
            // multi-coloured icon becomes a single-colour silhouette.
            iv.setColorFilter(parseColor(color), PorterDuff.Mode.SRC_IN)
        }

        fun setImageTintColor(iv: ImageView, color: Int) {
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        /**
         * A true state fills the button with the primary colour and white text; false gives a
         * faded fill with primary-coloured text.
         */
        fun toggleTextButton(context: Context, tv: TextView, state: Boolean) {
            if (state) {
                setBackgroundTintListColor(tv, ColorHelper.getPrimaryColor())
                tv.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                // For a primary of "#3366FF" the split yields "3366FF" and the tint becomes
                // "#1A3366FF", alpha 0x1A = 26 of 255. A primary that already carries alpha turns
                // into ten digits, which parseColor rejects, so the background fallback is used.
                setBackgroundTintListColor(
                    tv, "#1A" + (ColorHelper.getPrimaryColor()).split("#")[1]
                )
                setTextColor(tv, ColorHelper.getPrimaryColor())
            }
        }

        fun setTextInputColor(ti: TextInputLayout, color: String) {
            ti.setHintTextColor(ColorStateList.valueOf(parseColor(color)))
        }

        /**
         * Applies the black colour resource to the text colour; no other property of the field is
         * touched.
         */
        fun resetEditTextCursorColor(context: Context, et: EditText) {
            et.setTextColor(
                ContextCompat.getColor(
                    context, R.color.black
                )
            )
        }

        fun setEditTextHighlightColor(et: EditText, color: String) {
            // mutate() gives this EditText its own drawable state, so the filter does not spread
            // to other views whose backgrounds come from the same resource.
            et.background.mutate().colorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(
                    parseColor(color), BlendModeCompat.SRC_ATOP
                )
        }

        fun tintResource(drawable: Drawable?, color: String) {
            // A null drawable, such as a null result from ContextCompat.getDrawable, is ignored so
            // callers can pass that result straight through.
            drawable ?: return
            drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ThemeUtils.parseColor(color), BlendModeCompat.SRC_ATOP
            )
        }

        fun setBackgroundTintListColor(view: View?, color: String) {
            // Null views are ignored; the tint list holds one colour, so the existing background
            // is tinted the same in every state.
            view ?: return
            view.backgroundTintList = ColorStateList.valueOf(parseColor(color))
        }

        fun setProgressBarTintListColor(progressBar: ProgressBar, color: String) {
            progressBar.progressTintList = ColorStateList.valueOf(parseColor(color))
        }

        fun setCompoundButtonTint(button: CompoundButton, color: String) {
            val colorStateList = ColorStateList.valueOf(parseColor(color))
            CompoundButtonCompat.setButtonTintList(button, colorStateList)
        }

        fun setSwitchTint(compat: SwitchCompat, color: String) {
            val trackDrawable = compat.trackDrawable
            // In a ColorStateList the first matching state set wins, so the checked entry comes
            // first and the empty array, which matches any state, acts as the default. The checked
            // track uses the faded '#1A' form of the colour, otherwise light grey.
            DrawableCompat.setTintList(
                trackDrawable, ColorStateList(
                    arrayOf(
                        intArrayOf(
                            android.R.attr.state_checked
                        ), intArrayOf()
                    ), intArrayOf(
                        parseColor("#1A" + color.split("#")[1]),
                        Color.LTGRAY
                    )
                )
            )
            val thumbDrawable = compat.thumbDrawable
            // The thumb uses the full colour when checked and grey otherwise, so it stands out
            // against its faded track.
            DrawableCompat.setTintList(
                thumbDrawable, ColorStateList(
                    arrayOf(
                        intArrayOf(
                            android.R.attr.state_checked
                        ), intArrayOf()
                    ), intArrayOf(parseColor(color), Color.GRAY)
                )
            )
        }

        fun setTextCompoundDrawableAndColor(context: Context, tv: TextView, resDrawable: Int, color: String) {
            // The drawable is tinted before it is attached and the text gets the same colour; a
            // null drawable leaves the start slot empty.
            val drawable = ContextCompat.getDrawable(context, resDrawable)
            tintResource(drawable, color)
            setTextColor(tv, color)
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        fun setEditCompoundDrawable(context: Context, et: EditText, resDrawable: Int, color: String) {
            val drawable = ContextCompat.getDrawable(context, resDrawable)
            tintResource(drawable, color)
            et.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        fun setEditCompoundDrawableStartAndEnd(context: Context, et: EditText, resDrawableStart: Int,
                                               resDrawableEnd: Int, color: String) {
            val eyeDrawableStart = ContextCompat.getDrawable(context, resDrawableStart)
            val eyeDrawableEnd = ContextCompat.getDrawable(context, resDrawableEnd)
            tintResource(eyeDrawableStart, color)
            tintResource(eyeDrawableEnd, color)
            // Start and end drawables get the same tint; the top and bottom slots are cleared by
            // passing null.
            et.setCompoundDrawablesWithIntrinsicBounds(eyeDrawableStart, null, eyeDrawableEnd, null)
        }

        fun enableTextView(textView: TextView) {
            setTextColor(textView, ColorHelper.getPrimaryColor())
            textView.isEnabled = true
        }

        fun disableTextView(textView: TextView) {
            // Disabled text uses the faded '#1A' primary, the same derivation as toggleTextButton.
            setTextColor(textView, "#1A" + (ColorHelper.getPrimaryColor()).split("#")[1])
            textView.isEnabled = false
        }

        fun setProgressBarColor(progressBar: ProgressBar, color: String) {
            val progressDrawable = progressBar.progressDrawable
            // A null progress drawable is skipped by the safe call; when the indeterminate
            // drawable is absent the method returns after the determinate part has already been
            // tinted.
            progressDrawable?.colorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(
                    parseColor(color), BlendModeCompat.SRC_ATOP
                )
            val indeterminateDrawable = progressBar.indeterminateDrawable
            indeterminateDrawable ?: return
            indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(
                    parseColor(color), BlendModeCompat.SRC_ATOP
                )
        }

        /**
         * Color.parseColor accepts '#RRGGBB', '#AARRGGBB' and a set of colour names, and throws
         * IllegalArgumentException for anything else, which triggers the fallback below.
         */
        fun parseColor(color: String): Int {
            return try {
                Color.parseColor(color)
            } catch (iae: IllegalArgumentException) {
                // Fall back to the background colour resource, dropping its alpha prefix
                val opaqueBackground = RaftrApplication.raftrApplication.resources.getString(R.color.background)
                    .substring(3)
                // Worked case: a resource string "#FF102030" becomes "102030" after substring(3)
                // and is parsed as "#102030", a fully opaque colour.
                Color.parseColor("#$opaqueBackground")
            }
        }

        fun setTabLayoutColors(tabLayout: TabLayout, color: String) {
            tabLayout.setSelectedTabIndicatorColor(parseColor(color))
            // Unselected tabs use the grey resource read through the application context; selected
            // tabs and the indicator use the given colour.
            tabLayout.setTabTextColors(
                ContextCompat.getColor(RaftrApplication.raftrApplication, R.color.grey),
                parseColor(color)
            )
        }
    }
}
