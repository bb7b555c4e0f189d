/*
 * Binds the views of the notifications troubleshoot layout to typed, non-null fields, so callers
 * reach each view without their own findViewById calls. Both inflate overloads inflate
 * R.layout.fragment_notifications_troubleshoot and pass the resulting root to bind. bind looks up
 * 33 child views by id in a fixed order and only then calls the private constructor. A missing
 * view ends bind with a NullPointerException naming that id, so any binding that is returned holds
 * every view. Instances keep nothing but final view references, so there is no other state to
 * manage.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.dorralia.raftr.R;

/**
 * Implementing ViewBinding lets shared code reach the root through getRoot without knowing any of
 * this layout's view types.
 */
public final class FragmentNotificationsTroubleshootBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same view that was passed to bind, not the
   * result of a lookup.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public view field is final and set once by the constructor, and bind has already checked
   * each one for null, so callers can read them without null checks for the life of the binding.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView connection;

  /**
   * One of five LottieAnimationView fields; bind assigns the typed lookup straight into this type,
   * so the layout must declare these views as that class or the assignment throws
   * ClassCastException at run time.
   */
  @NonNull
  public final LottieAnimationView connectionAnimation;

  @NonNull
  public final TextView connectionError;

  @NonNull
  public final TextView deviceSettings;

  @NonNull
  public final LottieAnimationView deviceSettingsAnimation;

  @NonNull
  public final TextView deviceSettingsError;

  @NonNull
  public final TextView helpButton;

  @NonNull
  public final ConstraintLayout helpCenter;

  @NonNull
  public final ImageView helpIcon;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final TextView notification;

  @NonNull
  public final LottieAnimationView notificationAnimation;

  @NonNull
  public final TextView notificationError;

  /**
   * Typed as the AppCompat Toolbar, not the platform android.widget.Toolbar, so the view with this
   * id must be the AppCompat class for the assignment in bind to succeed.
   */
  @NonNull
  public final Toolbar notificationsToolbar;

  @NonNull
  public final TextView paused;

  @NonNull
  public final LottieAnimationView pausedAnimation;

  @NonNull
  public final TextView pausedError;

  @NonNull
  public final ImageView reportIcon;

  @NonNull
  public final TextView reportLabel;

  @NonNull
  public final ImageView reportLinkIcon;

  @NonNull
  public final TextView runAgain;

  @NonNull
  public final ConstraintLayout sendReport;

  @NonNull
  public final TextView settings;

  @NonNull
  public final LottieAnimationView settingsAnimation;

  @NonNull
  public final TextView settingsError;

  @NonNull
  public final ConstraintLayout supportCenter;

  @NonNull
  public final TextView supportCenterLabel;

  @NonNull
  public final ImageView supportIcon;

  @NonNull
  public final ImageView supportLinkIcon;

  @NonNull
  public final LinearLayout supportSection;

  @NonNull
  public final ConstraintLayout testsSection;

  @NonNull
  public final TextView testsTitle;

  /**
   * Private so that bind is the only way to build an instance, which keeps the non-null promise on
   * every field; the parameters follow the same order as the lookups in bind.
   */
  private FragmentNotificationsTroubleshootBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView backButton, @NonNull TextView connection,
      @NonNull LottieAnimationView connectionAnimation, @NonNull TextView connectionError,
      @NonNull TextView deviceSettings, @NonNull LottieAnimationView deviceSettingsAnimation,
      @NonNull TextView deviceSettingsError, @NonNull TextView helpButton,
      @NonNull ConstraintLayout helpCenter, @NonNull ImageView helpIcon, @NonNull TextView helpText,
      @NonNull TextView notification, @NonNull LottieAnimationView notificationAnimation,
      @NonNull TextView notificationError, @NonNull Toolbar notificationsToolbar,
      @NonNull TextView paused, @NonNull LottieAnimationView pausedAnimation,
      @NonNull TextView pausedError, @NonNull ImageView reportIcon,
      @NonNull TextView reportLabel, @NonNull ImageView reportLinkIcon,
      @NonNull TextView runAgain, @NonNull ConstraintLayout sendReport, @NonNull TextView settings,
      @NonNull LottieAnimationView settingsAnimation, @NonNull TextView settingsError,
      @NonNull ConstraintLayout supportCenter, @NonNull TextView supportCenterLabel,
      @NonNull ImageView supportIcon, @NonNull ImageView supportLinkIcon,
      @NonNull LinearLayout supportSection, @NonNull ConstraintLayout testsSection,
      @NonNull TextView testsTitle) {
    // Plain assignments with no checks of their own; all validation happens in bind before this
    // runs.
    this.rootView = rootView;
    this.backButton = backButton;
    this.connection = connection;
    this.connectionAnimation = connectionAnimation;
    this.connectionError = connectionError;
    this.deviceSettings = deviceSettings;
    this.deviceSettingsAnimation = deviceSettingsAnimation;
    this.deviceSettingsError = deviceSettingsError;
    this.helpButton = helpButton;
    this.helpCenter = helpCenter;
    this.helpIcon = helpIcon;
    this.helpText = helpText;
    this.notification = notification;
    this.notificationAnimation = notificationAnimation;
    this.notificationError = notificationError;
    this.notificationsToolbar = notificationsToolbar;
    this.paused = paused;
    this.pausedAnimation = pausedAnimation;
    this.pausedError = pausedError;
    this.reportIcon = reportIcon;
    this.reportLabel = reportLabel;
    this.reportLinkIcon = reportLinkIcon;
    this.runAgain = runAgain;
    this.sendReport = sendReport;
    this.settings = settings;
    this.settingsAnimation = settingsAnimation;
    this.settingsError = settingsError;
    this.supportCenter = supportCenter;
    this.supportCenterLabel = supportCenterLabel;
    this.supportIcon = supportIcon;
    this.supportLinkIcon = supportLinkIcon;
    this.supportSection = supportSection;
    this.testsSection = testsSection;
    this.testsTitle = testsTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same instance on every call, typed as CoordinatorLayout through the covariant
    // return rather than as a plain View.
    return rootView;
  }

  @NonNull
  public static FragmentNotificationsTroubleshootBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater cannot build layout params for the root, so the root's
    // layout_* attributes are ignored until some container supplies its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotificationsTroubleshootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attachToParent is true. Inflating against parent without attaching
    // still gives the root layout params for that parent type, and it makes inflate return the
    // inflated root rather than parent, which is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_notifications_troubleshoot, parent, false);
    if (attachToParent) {
      // Attaching is done by hand here, so with attachToParent true the parent must be non-null,
      // since addView is called on it directly.
      parent.addView(root);
    }
    // The binding is always built from the inflated root, whether or not it was added to parent.
    return bind(root);
  }

  /**
   * Works on any view that is already inflated, not just on results of inflate; rootView must be
   * this layout's CoordinatorLayout root with every listed id somewhere beneath it.
   */
  @NonNull
  public static FragmentNotificationsTroubleshootBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // A labeled block rather than a loop: break missingId skips the constructor call, and the
    // lookups stop at the first failure, so later views are never searched.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // For example, if both connection and settings are absent, the walk breaks here with id
      // equal to R.id.connection, so the error names connection and says nothing of settings.
      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.connection_animation;
      LottieAnimationView connectionAnimation = ViewBindings.findChildViewById(rootView, id);
      if (connectionAnimation == null) {
        break missingId;
      }

      id = R.id.connection_error;
      TextView connectionError = ViewBindings.findChildViewById(rootView, id);
      if (connectionError == null) {
        break missingId;
      }

      id = R.id.device_settings;
      TextView deviceSettings = ViewBindings.findChildViewById(rootView, id);
      if (deviceSettings == null) {
        break missingId;
      }

      id = R.id.device_settings_animation;
      LottieAnimationView deviceSettingsAnimation = ViewBindings.findChildViewById(rootView, id);
      if (deviceSettingsAnimation == null) {
        break missingId;
      }

      id = R.id.device_settings_error;
      TextView deviceSettingsError = ViewBindings.findChildViewById(rootView, id);
      if (deviceSettingsError == null) {
        break missingId;
      }

      id = R.id.help_button;
      TextView helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.help_center;
      ConstraintLayout helpCenter = ViewBindings.findChildViewById(rootView, id);
      if (helpCenter == null) {
        break missingId;
      }

      id = R.id.help_icon;
      ImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
      if (helpIcon == null) {
        break missingId;
      }

      id = R.id.help_text;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      id = R.id.notification;
      TextView notification = ViewBindings.findChildViewById(rootView, id);
      if (notification == null) {
        break missingId;
      }

      id = R.id.notification_animation;
      LottieAnimationView notificationAnimation = ViewBindings.findChildViewById(rootView, id);
      if (notificationAnimation == null) {
        break missingId;
      }

      id = R.id.notification_error;
      TextView notificationError = ViewBindings.findChildViewById(rootView, id);
      if (notificationError == null) {
        break missingId;
      }

      id = R.id.notifications_toolbar;
      Toolbar notificationsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (notificationsToolbar == null) {
        break missingId;
      }

      id = R.id.paused;
      TextView paused = ViewBindings.findChildViewById(rootView, id);
      if (paused == null) {
        break missingId;
      }

      id = R.id.paused_animation;
      LottieAnimationView pausedAnimation = ViewBindings.findChildViewById(rootView, id);
      if (pausedAnimation == null) {
        break missingId;
      }

      id = R.id.paused_error;
      TextView pausedError = ViewBindings.findChildViewById(rootView, id);
      if (pausedError == null) {
        break missingId;
      }

      id = R.id.report_icon;
      ImageView reportIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportIcon == null) {
        break missingId;
      }

      id = R.id.report_label;
      TextView reportLabel = ViewBindings.findChildViewById(rootView, id);
      if (reportLabel == null) {
        break missingId;
      }

      id = R.id.report_link_icon;
      ImageView reportLinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (reportLinkIcon == null) {
        break missingId;
      }

      id = R.id.run_again;
      TextView runAgain = ViewBindings.findChildViewById(rootView, id);
      if (runAgain == null) {
        break missingId;
      }

      id = R.id.send_report;
      ConstraintLayout sendReport = ViewBindings.findChildViewById(rootView, id);
      if (sendReport == null) {
        break missingId;
      }

      id = R.id.settings;
      TextView settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.settings_animation;
      LottieAnimationView settingsAnimation = ViewBindings.findChildViewById(rootView, id);
      if (settingsAnimation == null) {
        break missingId;
      }

      id = R.id.settings_error;
      TextView settingsError = ViewBindings.findChildViewById(rootView, id);
      if (settingsError == null) {
        break missingId;
      }

      id = R.id.support_center;
      ConstraintLayout supportCenter = ViewBindings.findChildViewById(rootView, id);
      if (supportCenter == null) {
        break missingId;
      }

      id = R.id.support_center_label;
      TextView supportCenterLabel = ViewBindings.findChildViewById(rootView, id);
      if (supportCenterLabel == null) {
        break missingId;
      }

      id = R.id.support_icon;
      ImageView supportIcon = ViewBindings.findChildViewById(rootView, id);
      if (supportIcon == null) {
        break missingId;
      }

      id = R.id.support_link_icon;
      ImageView supportLinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (supportLinkIcon == null) {
        break missingId;
      }

      id = R.id.support_section;
      LinearLayout supportSection = ViewBindings.findChildViewById(rootView, id);
      if (supportSection == null) {
        break missingId;
      }

      id = R.id.tests_section;
      ConstraintLayout testsSection = ViewBindings.findChildViewById(rootView, id);
      if (testsSection == null) {
        break missingId;
      }

      id = R.id.tests_title;
      // testsTitle is the last of the 33 checks; control reaches the constructor call only when it
      // is found.
      TextView testsTitle = ViewBindings.findChildViewById(rootView, id);
      if (testsTitle == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout comes only after all lookups pass, so a root of another type
      // with every child present fails with ClassCastException instead of the missing-view error.
      return new FragmentNotificationsTroubleshootBinding((CoordinatorLayout) rootView, backButton,
          connection, connectionAnimation, connectionError, deviceSettings, deviceSettingsAnimation,
          deviceSettingsError, helpButton, helpCenter, helpIcon, helpText, notification,
          notificationAnimation, notificationError, notificationsToolbar, paused, pausedAnimation,
          pausedError, reportIcon, reportLabel, reportLinkIcon, runAgain, sendReport, settings,
          settingsAnimation, settingsError, supportCenter, supportCenterLabel, supportIcon,
          supportLinkIcon, supportSection, testsSection, testsTitle);
    }
    // Reached only through a break, with id still holding the first lookup that returned null.
    // getResourceName turns it into a readable name such as "com.dorralia.raftr:id/back_button",
    // so the message names the view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked exception, so neither bind nor the inflate overloads declare it and
    // callers are not forced to handle it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
