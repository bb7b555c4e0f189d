/*
 * Binds all eleven create-password views into CreatePasswordView's fields and attaches debounced
 * click listeners to four of them. Back, Next and the two visibility toggles are routed to
 * onBackPressed, onNextClicked and onTogglePasswordVisibilityClicked, and both toggles reach the
 * same handler. Every lookup is required, so the layout must contain each id. unbind releases the
 * fields and listeners and may run only once.
 */
package com.dorralia.raftr.mvp.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.base.ActivityView_ViewBinding;

@SuppressWarnings({"unchecked", "UnusedParameters"})
public class CreatePasswordView_ViewBinding extends ActivityView_ViewBinding {
  private CreatePasswordView target;

  // Each clickable view gets its own field so unbind can remove exactly the listeners set here,
  // independently of the target's fields, which are nulled first.
  private View backButtonListenerView;

  private View nextButtonListenerView;

  private View togglePasswordButtonListenerView;

  private View toggleConfirmButtonListenerView;

  public CreatePasswordView_ViewBinding(final CreatePasswordView target, View source) {
    // The base binding runs before any lookup here, so its views are already bound when this class
    // starts.
    super(target, source);

    this.target = target;

    View view;
    // One required lookup serves both the field and the click method, and the description names
    // both for the error message if the view is missing.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackPressed'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    backButtonListenerView = view;
    // The debouncing wrapper filters rapid repeat taps, so a double tap on back does not finish
    // the activity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
    target.communityImage = Utils.findRequiredViewAsType(source, R.id.community_image, "field 'communityImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'onNextClicked'");
    target.nextButton = Utils.castView(view, R.id.next_button, "field 'nextButton'", TextView.class);
    nextButtonListenerView = view;
    // Next is debounced for the same reason, so a double tap does not post the
    // ConfirmPasswordEvent twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClicked();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.create_password_title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.create_password_description, "field 'description'", TextView.class);
    target.passwordInput = Utils.findRequiredViewAsType(source, R.id.password_input, "field 'passwordInput'", EditText.class);
    target.confirmPasswordInput = Utils.findRequiredViewAsType(source, R.id.confirm_password_input, "field 'confirmPasswordInput'", EditText.class);
    target.passwordWarningView = Utils.findRequiredView(source, R.id.password_warning_container, "field 'passwordWarningView'");
    target.passwordWarning = Utils.findRequiredViewAsType(source, R.id.password_warning, "field 'passwordWarning'", TextView.class);
    view = Utils.findRequiredView(source, R.id.toggle_password_button, "field 'togglePasswordButton' and method 'onTogglePasswordVisibilityClicked'");
    target.togglePasswordButton = Utils.castView(view, R.id.toggle_password_button, "field 'togglePasswordButton'", ImageView.class);
    togglePasswordButtonListenerView = view;
    // Both toggle buttons call the same method, so tapping either one unmasks or masks both
    // password fields.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTogglePasswordVisibilityClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toggle_confirm_button, "field 'toggleConfirmButton' and method 'onTogglePasswordVisibilityClicked'");
    target.toggleConfirmButton = Utils.castView(view, R.id.toggle_confirm_button, "field 'toggleConfirmButton'", ImageView.class);
    toggleConfirmButtonListenerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTogglePasswordVisibilityClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CreatePasswordView target = this.target;
    // Nulling the target first makes a second unbind throw instead of repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.communityImage = null;
    target.nextButton = null;
    target.title = null;
    target.description = null;
    target.passwordInput = null;
    target.confirmPasswordInput = null;
    target.passwordWarningView = null;
    target.passwordWarning = null;
    target.togglePasswordButton = null;
    target.toggleConfirmButton = null;

    // Detaches every listener through the held view references, which stay valid after the
    // target's fields have been cleared.
    backButtonListenerView.setOnClickListener(null);
    backButtonListenerView = null;
    nextButtonListenerView.setOnClickListener(null);
    nextButtonListenerView = null;
    togglePasswordButtonListenerView.setOnClickListener(null);
    togglePasswordButtonListenerView = null;
    toggleConfirmButtonListenerView.setOnClickListener(null);
    toggleConfirmButtonListenerView = null;

    // The base unbind runs last, once this class has released everything it set.
    super.unbind();
  }
}
