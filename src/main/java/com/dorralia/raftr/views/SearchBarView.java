/*
 * Builds a horizontal row with a search icon and a single-line text field that takes the remaining
 * width, with the keyboard action set to search. A text watcher sends the full text to the search
 * callback after every change, and a focus listener sends focus changes to the focus callback. If
 * a callback is unset, its event is dropped. Focus requests on the bar go to the field, and
 * setText moves the cursor to the end.
 */
package com.dorralia.raftr.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

import com.dorralia.raftr.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A search field with an icon. Every change of its text is passed to the search callback, and
 * every change of focus to the focus callback.
 */
public class SearchBarView extends LinearLayout {
    private final EditText editText;
    /**
     * Kotlin function types let Kotlin callers pass lambdas; the Unit result is ignored.
     */
    private Function1<? super String, Unit> searchCallback;
    private Function1<? super Boolean, Unit> focusCallback;

    public SearchBarView(Context context) {
        this(context, null);
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_search_outline);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setHint(R.string.search);
        // A width of 0 with weight 1 makes the field fill whatever space the icon leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchCallback != null) {
                    // This also runs for changes made in code, so setText triggers a search as
                    // well.
                    searchCallback.invoke(s.toString());
                }
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (focusCallback != null) {
                focusCallback.invoke(hasFocus);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public void setSearchCallback(Function1<? super String, Unit> callback) {
        searchCallback = callback;
    }

    public void setFocusCallback(Function1<? super Boolean, Unit> callback) {
        focusCallback = callback;
    }

    public void setHint(@StringRes int hint) {
        editText.setHint(hint);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
        // Puts the cursor after the last character. Right after setText the length is a valid
        // position, so setSelection accepts it.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        // Passing the request to the field means that focusing the bar focuses the field and fires
        // the focus callback.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }
}
