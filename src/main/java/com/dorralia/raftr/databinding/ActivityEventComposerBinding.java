/*
 * Binds the views of the activity_event_composer layout to typed fields, so callers reach each
 * control without their own findViewById calls. inflate builds the view tree from that layout and
 * hands its root to bind; bind can also be called directly on a tree inflated elsewhere. bind
 * looks up each required child by id in a fixed order and wraps each included sub-layout in its
 * own binding type. It then either returns an instance with every field filled, or throws
 * NullPointerException naming the first id it could not find. Every field is final, so an instance
 * stays tied to the one tree it was built from.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.dorralia.raftr.R;

/**
 * Meets the ViewBinding contract by returning the layout's ConstraintLayout root from getRoot; all
 * other access is through the public final fields.
 */
public final class ActivityEventComposerBinding implements ViewBinding {
  /**
   * The root of the bound tree, kept private so it is reached through getRoot, which returns it
   * already typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchCompat allDaySwitch;

  /**
   * Included sub-layouts such as this one are held as binding objects built from the included
   * view, not as the View itself.
   */
  @NonNull
  public final ViewComposerActionBarBinding composerActionBar;

  @NonNull
  public final ConstraintLayout composerAllDay;

  @NonNull
  public final ViewComposerAttachmentsBinding composerAttachments;

  @NonNull
  public final ViewComposerAuthorBinding composerAuthor;

  @NonNull
  public final ViewComposerCheckInBinding composerCheckIn;

  @NonNull
  public final ViewComposerConferenceLinkBinding composerConferenceLink;

  @NonNull
  public final ViewComposerCrossPostedBinding composerCrossPosted;

  /**
   * The end date row is bound with the same binding type as the start date row, so both rows
   * expose identical fields.
   */
  @NonNull
  public final ViewComposerStartDateBinding composerEndDate;

  /**
   * The end time row likewise shares its binding type with the start time row.
   */
  @NonNull
  public final ViewComposerStartTimeBinding composerEndTime;

  @NonNull
  public final ViewComposerHeaderBinding composerHeader;

  @NonNull
  public final ViewComposerHostedByBinding composerHostedBy;

  @NonNull
  public final ViewComposerEventImagesBinding composerImages;

  @NonNull
  public final ViewComposerLocationBinding composerLocation;

  @NonNull
  public final ViewComposerRaftSelectorBinding composerRaftSelector;

  @NonNull
  public final TextView composerRecurrence;

  @NonNull
  public final ConstraintLayout composerRepeat;

  @NonNull
  public final ViewComposerStartDateBinding composerStartDate;

  @NonNull
  public final ViewComposerStartTimeBinding composerStartTime;

  @NonNull
  public final MentionsEditText composerText;

  @NonNull
  public final ViewComposerTicketingLinkBinding composerTicketingLink;

  @NonNull
  public final ViewComposerTitleBinding composerTitle;

  @NonNull
  public final ViewPostTopicsBinding composerTopics;

  @NonNull
  public final TextView endDateButton;

  @NonNull
  public final ProgressOverlayBinding loadingView;

  @NonNull
  public final SwitchCompat repeatSwitch;

  @NonNull
  public final RecyclerView usersList;

  /**
   * Private, so bind is the only way to build an instance and every field is non-null by the time
   * it is set. Several parameters share a type (two SwitchCompat, two TextView, two date bindings,
   * two time bindings), so a swapped argument still compiles and silently binds the wrong view;
   * keep the call in bind in the same order as this list.
   */
  private ActivityEventComposerBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat allDaySwitch, @NonNull ViewComposerActionBarBinding composerActionBar,
      @NonNull ConstraintLayout composerAllDay, @NonNull ViewComposerAttachmentsBinding composerAttachments,
      @NonNull ViewComposerAuthorBinding composerAuthor, @NonNull ViewComposerCheckInBinding composerCheckIn,
      @NonNull ViewComposerConferenceLinkBinding composerConferenceLink,
      @NonNull ViewComposerCrossPostedBinding composerCrossPosted,
      @NonNull ViewComposerStartDateBinding composerEndDate,
      @NonNull ViewComposerStartTimeBinding composerEndTime,
      @NonNull ViewComposerHeaderBinding composerHeader,
      @NonNull ViewComposerHostedByBinding composerHostedBy,
      @NonNull ViewComposerEventImagesBinding composerImages,
      @NonNull ViewComposerLocationBinding composerLocation,
      @NonNull ViewComposerRaftSelectorBinding composerRaftSelector,
      @NonNull TextView composerRecurrence, @NonNull ConstraintLayout composerRepeat,
      @NonNull ViewComposerStartDateBinding composerStartDate,
      @NonNull ViewComposerStartTimeBinding composerStartTime,
      @NonNull MentionsEditText composerText,
      @NonNull ViewComposerTicketingLinkBinding composerTicketingLink,
      @NonNull ViewComposerTitleBinding composerTitle, @NonNull ViewPostTopicsBinding composerTopics,
      @NonNull TextView endDateButton, @NonNull ProgressOverlayBinding loadingView,
      @NonNull SwitchCompat repeatSwitch, @NonNull RecyclerView usersList) {
    this.rootView = rootView;
    this.allDaySwitch = allDaySwitch;
    this.composerActionBar = composerActionBar;
    this.composerAllDay = composerAllDay;
    this.composerAttachments = composerAttachments;
    this.composerAuthor = composerAuthor;
    this.composerCheckIn = composerCheckIn;
    this.composerConferenceLink = composerConferenceLink;
    this.composerCrossPosted = composerCrossPosted;
    this.composerEndDate = composerEndDate;
    this.composerEndTime = composerEndTime;
    this.composerHeader = composerHeader;
    this.composerHostedBy = composerHostedBy;
    this.composerImages = composerImages;
    this.composerLocation = composerLocation;
    this.composerRaftSelector = composerRaftSelector;
    this.composerRecurrence = composerRecurrence;
    this.composerRepeat = composerRepeat;
    this.composerStartDate = composerStartDate;
    this.composerStartTime = composerStartTime;
    this.composerText = composerText;
    this.composerTicketingLink = composerTicketingLink;
    this.composerTitle = composerTitle;
    this.composerTopics = composerTopics;
    this.endDateButton = endDateButton;
    this.loadingView = loadingView;
    this.repeatSwitch = repeatSwitch;
    this.usersList = usersList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the same view that was passed to bind, so adding it to a window or container shows
    // the whole layout.
    return rootView;
  }

  @NonNull
  public static ActivityEventComposerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater gives the layout root no LayoutParams from a container and
    // leaves it detached; the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventComposerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot always false: the parent only supplies LayoutParams for the root,
    // and attaching happens separately below, so the root handed to bind is the layout's own root
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_event_composer, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    // Whether or not the root was attached, the same lookups in bind produce the binding.
    return bind(root);
  }

  @NonNull
  public static ActivityEventComposerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A labeled block rather than a loop. A break leaves it and falls through to the throw, while
    // the return inside leaves the whole method, so the throw runs only on a failed lookup.
    missingId: {
      id = R.id.all_day_switch;
      // Lookups run in this fixed order and the first null stops the search. If both
      // all_day_switch and users_list were absent, only all_day_switch would be named.
      SwitchCompat allDaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (allDaySwitch == null) {
        break missingId;
      }

      id = R.id.composer_action_bar;
      // An included layout is first found as a plain View; the null check must come before it is
      // passed to the binding type's bind.
      View composerActionBar = ViewBindings.findChildViewById(rootView, id);
      if (composerActionBar == null) {
        break missingId;
      }
      // The wrapped binding is built right away, but it is only stored once every later lookup has
      // also succeeded.
      ViewComposerActionBarBinding binding_composerActionBar = ViewComposerActionBarBinding.bind(composerActionBar);

      id = R.id.composer_all_day;
      ConstraintLayout composerAllDay = ViewBindings.findChildViewById(rootView, id);
      if (composerAllDay == null) {
        break missingId;
      }

      id = R.id.composer_attachments;
      View composerAttachments = ViewBindings.findChildViewById(rootView, id);
      if (composerAttachments == null) {
        break missingId;
      }
      ViewComposerAttachmentsBinding binding_composerAttachments = ViewComposerAttachmentsBinding.bind(composerAttachments);

      id = R.id.composer_author;
      View composerAuthor = ViewBindings.findChildViewById(rootView, id);
      if (composerAuthor == null) {
        break missingId;
      }
      ViewComposerAuthorBinding binding_composerAuthor = ViewComposerAuthorBinding.bind(composerAuthor);

      id = R.id.composer_check_in;
      View composerCheckIn = ViewBindings.findChildViewById(rootView, id);
      if (composerCheckIn == null) {
        break missingId;
      }
      ViewComposerCheckInBinding binding_composerCheckIn = ViewComposerCheckInBinding.bind(composerCheckIn);

      id = R.id.composer_conference_link;
      View composerConferenceLink = ViewBindings.findChildViewById(rootView, id);
      if (composerConferenceLink == null) {
        break missingId;
      }
      ViewComposerConferenceLinkBinding binding_composerConferenceLink = ViewComposerConferenceLinkBinding.bind(composerConferenceLink);

      id = R.id.composer_cross_posted;
      View composerCrossPosted = ViewBindings.findChildViewById(rootView, id);
      if (composerCrossPosted == null) {
        break missingId;
      }
      ViewComposerCrossPostedBinding binding_composerCrossPosted = ViewComposerCrossPostedBinding.bind(composerCrossPosted);

      id = R.id.composer_end_date;
      View composerEndDate = ViewBindings.findChildViewById(rootView, id);
      if (composerEndDate == null) {
        break missingId;
      }
      // The end date view is wrapped with the start date binding type, matching the field's
      // declared type.
      ViewComposerStartDateBinding binding_composerEndDate = ViewComposerStartDateBinding.bind(composerEndDate);

      id = R.id.composer_end_time;
      View composerEndTime = ViewBindings.findChildViewById(rootView, id);
      if (composerEndTime == null) {
        break missingId;
      }
      ViewComposerStartTimeBinding binding_composerEndTime = ViewComposerStartTimeBinding.bind(composerEndTime);

      id = R.id.composer_header;
      View composerHeader = ViewBindings.findChildViewById(rootView, id);
      if (composerHeader == null) {
        break missingId;
      }
      ViewComposerHeaderBinding binding_composerHeader = ViewComposerHeaderBinding.bind(composerHeader);

      id = R.id.composer_hosted_by;
      View composerHostedBy = ViewBindings.findChildViewById(rootView, id);
      if (composerHostedBy == null) {
        break missingId;
      }
      ViewComposerHostedByBinding binding_composerHostedBy = ViewComposerHostedByBinding.bind(composerHostedBy);

      id = R.id.composer_images;
      View composerImages = ViewBindings.findChildViewById(rootView, id);
      if (composerImages == null) {
        break missingId;
      }
      ViewComposerEventImagesBinding binding_composerImages = ViewComposerEventImagesBinding.bind(composerImages);

      id = R.id.composer_location;
      View composerLocation = ViewBindings.findChildViewById(rootView, id);
      if (composerLocation == null) {
        break missingId;
      }
      ViewComposerLocationBinding binding_composerLocation = ViewComposerLocationBinding.bind(composerLocation);

      id = R.id.composer_raft_selector;
      View composerRaftSelector = ViewBindings.findChildViewById(rootView, id);
      if (composerRaftSelector == null) {
        break missingId;
      }
      ViewComposerRaftSelectorBinding binding_composerRaftSelector = ViewComposerRaftSelectorBinding.bind(composerRaftSelector);

      id = R.id.composer_recurrence;
      // Plain widgets such as this TextView are stored as found, with no wrapping binding.
      TextView composerRecurrence = ViewBindings.findChildViewById(rootView, id);
      if (composerRecurrence == null) {
        break missingId;
      }

      id = R.id.composer_repeat;
      ConstraintLayout composerRepeat = ViewBindings.findChildViewById(rootView, id);
      if (composerRepeat == null) {
        break missingId;
      }

      id = R.id.composer_start_date;
      View composerStartDate = ViewBindings.findChildViewById(rootView, id);
      if (composerStartDate == null) {
        break missingId;
      }
      ViewComposerStartDateBinding binding_composerStartDate = ViewComposerStartDateBinding.bind(composerStartDate);

      id = R.id.composer_start_time;
      View composerStartTime = ViewBindings.findChildViewById(rootView, id);
      if (composerStartTime == null) {
        break missingId;
      }
      ViewComposerStartTimeBinding binding_composerStartTime = ViewComposerStartTimeBinding.bind(composerStartTime);

      id = R.id.composer_text;
      // The lookup is generic, so the result is typed from the declared local; the null check is
      // the only check made here before the view is stored.
      MentionsEditText composerText = ViewBindings.findChildViewById(rootView, id);
      if (composerText == null) {
        break missingId;
      }

      id = R.id.composer_ticketing_link;
      View composerTicketingLink = ViewBindings.findChildViewById(rootView, id);
      if (composerTicketingLink == null) {
        break missingId;
      }
      ViewComposerTicketingLinkBinding binding_composerTicketingLink = ViewComposerTicketingLinkBinding.bind(composerTicketingLink);

      id = R.id.composer_title;
      View composerTitle = ViewBindings.findChildViewById(rootView, id);
      if (composerTitle == null) {
        break missingId;
      }
      ViewComposerTitleBinding binding_composerTitle = ViewComposerTitleBinding.bind(composerTitle);

      id = R.id.composer_topics;
      View composerTopics = ViewBindings.findChildViewById(rootView, id);
      if (composerTopics == null) {
        break missingId;
      }
      ViewPostTopicsBinding binding_composerTopics = ViewPostTopicsBinding.bind(composerTopics);

      id = R.id.end_date_button;
      TextView endDateButton = ViewBindings.findChildViewById(rootView, id);
      if (endDateButton == null) {
        break missingId;
      }

      id = R.id.loading_view;
      View loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }
      // The overlay is wrapped in its own binding like the other included layouts, so the field
      // exposes that binding rather than the overlay view.
      ProgressOverlayBinding binding_loadingView = ProgressOverlayBinding.bind(loadingView);

      id = R.id.repeat_switch;
      SwitchCompat repeatSwitch = ViewBindings.findChildViewById(rootView, id);
      if (repeatSwitch == null) {
        break missingId;
      }

      id = R.id.users_list;
      RecyclerView usersList = ViewBindings.findChildViewById(rootView, id);
      if (usersList == null) {
        break missingId;
      }

      // Reached only when all 27 child lookups succeeded. The cast of rootView to ConstraintLayout
      // happens last, so a root of another type fails with ClassCastException only after every
      // child has been found.
      return new ActivityEventComposerBinding((ConstraintLayout) rootView, allDaySwitch,
          binding_composerActionBar, composerAllDay, binding_composerAttachments,
          binding_composerAuthor, binding_composerCheckIn, binding_composerConferenceLink,
          binding_composerCrossPosted, binding_composerEndDate, binding_composerEndTime,
          binding_composerHeader, binding_composerHostedBy, binding_composerImages,
          binding_composerLocation, binding_composerRaftSelector, composerRecurrence,
          composerRepeat, binding_composerStartDate, binding_composerStartTime, composerText,
          binding_composerTicketingLink, binding_composerTitle, binding_composerTopics,
          endDateButton, binding_loadingView, repeatSwitch, usersList);
    }
    // Only a break reaches here, so id holds the first lookup that returned null. getResourceName
    // gives package, type and entry, for example "com.dorralia.raftr:id/users_list" if the users
    // list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The lookups themselves never throw; a null found above becomes this NullPointerException,
    // whose message is the fixed prefix joined to the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
