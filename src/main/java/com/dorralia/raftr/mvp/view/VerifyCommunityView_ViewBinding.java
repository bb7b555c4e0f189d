/*
 * Connects a VerifyCommunityView to its layout. Each field is looked up by id under the source
 * root, and the open-mail and back buttons get click listeners that call onOpenEmailClicked and
 * onBackPressed. unbind reverses all of it. The two clickable views are also kept in private
 * fields, so their listeners can be removed even after the target's own fields have been cleared.
 */
package com.dorralia.raftr.mvp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.base.ActivityView_ViewBinding;

public class VerifyCommunityView_ViewBinding extends ActivityView_ViewBinding {
  private VerifyCommunityView target;

  private View openMailButtonView;

  private View backButtonView;

  public VerifyCommunityView_ViewBinding(VerifyCommunityView target, View source) {
    super(target, source);

    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.confirmEmailMessage = Utils.findRequiredViewAsType(source, R.id.confirm_email_message, "field 'confirmEmailMessage'", TextView.class);
    target.checkMailMessage = Utils.findRequiredViewAsType(source, R.id.check_mail_label, "field 'checkMailMessage'", TextView.class);
    View view;
    // Each required lookup throws if the id is missing from the layout, naming the field or method
    // in the message, so a layout change that drops a view fails at binding time.
    view = Utils.findRequiredView(source, R.id.open_mail_button, "field 'openMailButton' and method 'onOpenEmailClicked'");
    target.openMailButton = view;
    openMailButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenEmailClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackPressed'");
    // castView checks that the found view is an ImageView before assigning it. openMailButton
    // above needs no cast, since its field is a plain View.
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
    target.communityImage = Utils.findRequiredViewAsType(source, R.id.letter_logo, "field 'communityImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    VerifyCommunityView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.confirmEmailMessage = null;
    target.checkMailMessage = null;
    target.openMailButton = null;
    target.backButton = null;
    target.communityImage = null;

    openMailButtonView.setOnClickListener(null);
    openMailButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
