package com.dorralia.raftr.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A post body that is shown cut to a few lines with a "read more" that expands it in place;
 * UIBuilder.setUpReadMorePost sets the cut and the expansion up.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs)
