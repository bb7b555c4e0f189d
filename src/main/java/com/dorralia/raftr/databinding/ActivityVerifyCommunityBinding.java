/*
 * Binds the views of the activity_verify_community layout, with a back button, two text labels, a
 * logo image, an open-mail button and a toolbar, to typed fields. It follows the same flow as the
 * other bindings: inflate builds the tree and passes it to bind. bind finds all six children by id
 * in order and returns a filled instance, or throws naming the first absent id.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorralia.raftr.R;

public final class ActivityVerifyCommunityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView checkMailLabel;

  @NonNull
  public final TextView confirmEmailMessage;

  @NonNull
  public final ImageView letterLogo;

  @NonNull
  public final TextView openMailButton;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private and called only from bind, so all six fields are always non-null.
   */
  private ActivityVerifyCommunityBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backButton, @NonNull TextView checkMailLabel,
      @NonNull TextView confirmEmailMessage, @NonNull ImageView letterLogo,
      @NonNull TextView openMailButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.checkMailLabel = checkMailLabel;
    this.confirmEmailMessage = confirmEmailMessage;
    this.letterLogo = letterLogo;
    this.openMailButton = openMailButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVerifyCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVerifyCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams; attaching is done by addView, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_verify_community, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVerifyCommunityBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // The order of these six lookups decides which id is reported when more than one view is
      // absent.
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.check_mail_label;
      TextView checkMailLabel = ViewBindings.findChildViewById(rootView, id);
      if (checkMailLabel == null) {
        break missingId;
      }

      id = R.id.confirm_email_message;
      TextView confirmEmailMessage = ViewBindings.findChildViewById(rootView, id);
      if (confirmEmailMessage == null) {
        break missingId;
      }

      id = R.id.letter_logo;
      ImageView letterLogo = ViewBindings.findChildViewById(rootView, id);
      if (letterLogo == null) {
        break missingId;
      }

      id = R.id.open_mail_button;
      TextView openMailButton = ViewBindings.findChildViewById(rootView, id);
      if (openMailButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after all six children were found.
      return new ActivityVerifyCommunityBinding((ConstraintLayout) rootView, backButton,
          checkMailLabel, confirmEmailMessage, letterLogo, openMailButton, toolbar);
    }
    // For a missing toolbar, the message ends with "com.dorralia.raftr:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
