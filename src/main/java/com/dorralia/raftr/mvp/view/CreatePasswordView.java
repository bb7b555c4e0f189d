/*
 * Drives a create-password screen in which the user types a password twice; Next is shown only
 * when the first field matches DataUtils.PASSWORD_PATTERN and both fields are equal. Two text
 * watchers share that decision: the first checks the pattern and the match, and the second skips
 * its own match check while the warning is visible. A focus listener recolours whichever field is
 * active and shows that field's visibility toggle. Both toggles flip one shared flag, so the two
 * fields are always shown or hidden together. Next posts a ConfirmPasswordEvent on the Otto bus,
 * and a subscriber elsewhere acts on it.
 */
package com.dorralia.raftr.mvp.view;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.squareup.otto.Bus;
import com.dorralia.raftr.R;
import com.dorralia.raftr.RaftrApplication;
import com.dorralia.raftr.api.entities.profile.Community;
import com.dorralia.raftr.base.ActivityView;
import com.dorralia.raftr.base.BaseActivity;
import com.dorralia.raftr.events.createpassword.ConfirmPasswordEvent;
import com.dorralia.raftr.utils.ColorHelper;
import com.dorralia.raftr.utils.DataUtils;
import com.dorralia.raftr.utils.KtImageUtilsKt;
import com.dorralia.raftr.utils.ThemeUtils;

public class CreatePasswordView extends ActivityView {
    @BindView(R.id.create_password_title)
    TextView title;

    @BindView(R.id.create_password_description)
    TextView description;

    @BindView(R.id.password_input)
    EditText passwordInput;

    @BindView(R.id.confirm_password_input)
    EditText confirmPasswordInput;

    @BindView(R.id.next_button)
    TextView nextButton;

    @BindView(R.id.back_button)
    ImageView backButton;

    @BindView(R.id.community_image)
    ImageView communityImage;

    @BindView(R.id.password_warning_container)
    View passwordWarningView;

    @BindView(R.id.password_warning)
    TextView passwordWarning;

    @BindView(R.id.toggle_password_button)
    ImageView togglePasswordButton;

    @BindView(R.id.toggle_confirm_button)
    ImageView toggleConfirmButton;

    /**
     * Starts false, meaning the fields are masked; each toggle click flips it after applying the
     * opposite state.
     */
    private boolean isPasswordVisible;

    public CreatePasswordView(BaseActivity activity, Bus bus) {
        super(activity, bus);

        // One listener serves both fields; it tells them apart by identity with passwordInput, so
        // any other field would be treated as the confirm field.
        View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
            EditText editText = (EditText) view;

            if (hasFocus) {

                // Only the focused field shows its visibility toggle, so one toggle is on screen
                // at a time.
                if (editText == passwordInput) {
                    togglePasswordButton.setVisibility(View.VISIBLE);
                    toggleConfirmButton.setVisibility(View.GONE);
                } else {
                    togglePasswordButton.setVisibility(View.GONE);
                    toggleConfirmButton.setVisibility(View.VISIBLE);
                }
                ThemeUtils.Companion.setEditCompoundDrawable(getActivity(), editText, R.drawable.ic_password_solid, ColorHelper.INSTANCE.getPrimaryColor());
                ThemeUtils.Companion.setBackgroundTintListColor(editText, ColorHelper.INSTANCE.getPrimaryColor());

            } else {
                // When focus leaves a filled field, its icon turns the background colour; an empty
                // field gets the plain drawable with no tint. Either way the underline goes light
                // grey.
                if(!TextUtils.isEmpty(editText.getText().toString())){
                    ThemeUtils.Companion.setEditCompoundDrawable(getActivity(), editText, R.drawable.ic_password_solid, ColorHelper.INSTANCE.getBackgroundColor());
                }else{
                    editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password_solid, 0, 0,0  );
                }
                editText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.light_grey)));
            }
        };

        passwordInput.setOnFocusChangeListener(onFocusChangeListener);
        confirmPasswordInput.setOnFocusChangeListener(onFocusChangeListener);

        // This watcher is attached to both fields, so typing in either one re-runs the full check.
        // For example, with a valid password "abc123!X" and a confirm value of "abc123!", the
        // pattern passes, the warning hides, the strings differ, and Next stays hidden with the
        // mismatch message shown.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String pwd = passwordInput.getText().toString();
                // Uses find(), so the pattern only has to match somewhere in the password, not the
                // whole string.
                if (!DataUtils.PASSWORD_PATTERN.matcher(pwd).find()) {
                    showPasswordError(getActivity().getString(R.string.password_too_short_message));
                    nextButton.setVisibility(View.GONE);
                    return;
                }

                // Runs before the match check so a mismatch message can replace the too-short
                // message in the same pass.
                hidePasswordWarning();

                if (confirmPasswordInput.getText().toString().equals(pwd)) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                    showPasswordError(getActivity().getString(R.string.passwords_dont_match));
                }
            }
        };

        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        // Attached to the confirm field after the shared watcher, so it runs second. If the shared
        // watcher has just shown a warning, this one returns early and leaves Next hidden.
        TextWatcher confirmPasswordTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (passwordWarningView.getVisibility() == View.VISIBLE) {
                    return;
                }

                if (confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                }
            }
        };

        confirmPasswordInput.addTextChangedListener(confirmPasswordTextWatcher);
    }

    public void setCommunityTheme(Community community) {
        // The community and its logo are dereferenced without checks, so both must be present.
        KtImageUtilsKt.loadUsingSharp(community.getLogo().getUrl(), communityImage, R.dimen.sharp_square_thumbnail_size, getActivity());

        ThemeUtils.Companion.setImageTintColor(backButton, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.setTextColor(nextButton, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.setTextColor(title, ColorHelper.INSTANCE.getBackgroundColor());
        ThemeUtils.Companion.setTextColor(description, ColorHelper.INSTANCE.getBackgroundColor());

        // Only the password field gets the primary-coloured icon and underline here; the confirm
        // field is styled later by the focus listener.
        ThemeUtils.Companion.setEditCompoundDrawable(getActivity(), passwordInput, R.drawable.ic_password_solid, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.setBackgroundTintListColor(passwordInput, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.resetEditTextCursorColor(getActivity(), passwordInput);
        ThemeUtils.Companion.resetEditTextCursorColor(getActivity(), confirmPasswordInput);
    }

    /**
     * Clears the error state and restyles each field according to whether it has focus. The
     * focused field gets primary colours; the unfocused field gets a background-coloured icon and
     * a grey underline.
     */
    private void hidePasswordWarning() {
        passwordWarningView.setVisibility(View.GONE);

        if (passwordInput.hasFocus()) {
            setEditTextStyle(passwordInput, ColorHelper.INSTANCE.getPrimaryColor(), ColorHelper.INSTANCE.getPrimaryColor());
        } else {
            // Drops the first three characters of the grey colour's string form and adds "#" back,
            // so a form such as "#ff9e9e9e" becomes "#9e9e9e".
            setEditTextStyle(passwordInput, ColorHelper.INSTANCE.getBackgroundColor(), "#" + getActivity().getString(R.color.grey).substring(3));
        }

        if (confirmPasswordInput.hasFocus()) {
            setEditTextStyle(confirmPasswordInput, ColorHelper.INSTANCE.getPrimaryColor(), ColorHelper.INSTANCE.getPrimaryColor());
        } else {
            setEditTextStyle(confirmPasswordInput, ColorHelper.INSTANCE.getBackgroundColor(), "#" + getActivity().getString(R.color.grey).substring(3));
        }
    }

    private void setEditTextStyle(EditText editText, String iconColor, String state) {
        ThemeUtils.Companion.setEditCompoundDrawable(getActivity(), editText, R.drawable.ic_password_solid, iconColor);
        ThemeUtils.Companion.setBackgroundTintListColor(editText, state);
    }

    @OnClick({R.id.toggle_password_button, R.id.toggle_confirm_button})
    public void onTogglePasswordVisibilityClicked() {
        if (isPasswordVisible) {
            // A new PasswordTransformationMethod masks the text; passing null in the other branch
            // shows it in plain form.
            passwordInput.setTransformationMethod(new PasswordTransformationMethod());
            confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
            togglePasswordButton.setImageResource(R.drawable.ic_visibility_off_solid);
            toggleConfirmButton.setImageResource(R.drawable.ic_visibility_off_solid);
        } else {
            passwordInput.setTransformationMethod(null);
            confirmPasswordInput.setTransformationMethod(null);
            togglePasswordButton.setImageResource(R.drawable.ic_visibility_on_solid);
            toggleConfirmButton.setImageResource(R.drawable.ic_visibility_on_solid);
        }

        // Moves each cursor to the end of its text after the transformation is swapped, so typing
        // continues where the user left off.
        passwordInput.setSelection(passwordInput.getText().length());
        confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());

        isPasswordVisible = !isPasswordVisible;
    }

    @OnClick(R.id.next_button)
    public void onNextClicked() {
        // Sends the first field's text only; the watchers have already required it to equal the
        // confirm field before Next became visible.
        bus.post(new ConfirmPasswordEvent(passwordInput.getText().toString()));
    }

    @OnClick(R.id.back_button)
    public void onBackPressed() {
        getActivity().finish();
    }

    /**
     * Only the password field is turned red, even when the message concerns the confirm field.
     */
    public void showPasswordError(String message) {
        passwordWarning.setText(message);
        passwordWarningView.setVisibility(View.VISIBLE);
        // Masking with 0x00ffffff removes the alpha byte before hex formatting. For example,
        // 0xFFE53935 becomes 0xE53935, which gives "#e53935".
        ThemeUtils.Companion.setEditCompoundDrawable(getActivity(), passwordInput, R.drawable.ic_password_solid, "#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.alert_red) & 0x00ffffff));
        ViewCompat.setBackgroundTintList(passwordInput, ContextCompat.getColorStateList(RaftrApplication.raftrApplication, R.color.alert_red));
    }
}
