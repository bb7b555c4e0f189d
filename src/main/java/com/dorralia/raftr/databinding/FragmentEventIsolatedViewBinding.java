/*
 * Gives typed access to the views of the fragment_event_isolated_view layout, and to the bindings
 * of the layouts it includes, as one object with final public fields. Both inflate methods inflate
 * the layout, attach it to a parent only after inflation, and hand the new root to bind. bind
 * looks up each required id under the root, in a fixed order, and builds a nested binding for each
 * included layout. If any id is missing it throws a NullPointerException that names the first
 * missing id; otherwise it passes every reference to the private constructor, which only stores
 * them. The fields never change after construction, and getRoot returns the same layout object as
 * eventContainerParent.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator;
import com.dorralia.raftr.R;
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget;
import com.dorralia.raftr.widgets.NestedScrollableHost;

/**
 * Instances come only from bind, directly or through inflate, so every field is set once from a
 * view that bind has checked is present.
 */
public final class FragmentEventIsolatedViewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding contract requires;
   * eventContainerParent holds the same object publicly.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds a nested binding rather than a view: it is built by EventActionBarBinding.bind from the
   * included view with id action_bar, so that layout's views are reached through this object's
   * fields.
   */
  @NonNull
  public final EventActionBarBinding actionBar;

  @NonNull
  public final AddCommentWidget addCommentWidget;

  @NonNull
  public final ViewAdminCheckInBinding adminCheckIn;

  @NonNull
  public final ViewAdminCheckOutBinding adminCheckOut;

  @NonNull
  public final TextView attending;

  @NonNull
  public final TextView checkInButton;

  @NonNull
  public final ConstraintLayout checkInContainer;

  /**
   * One of seven fields of type EventIsolatedDetailBinding, with exportCalendar, hostedBy,
   * mapLabel, recurrence, ticketingLink and videoConferenceLink; each is a separate instance bound
   * to a different included view, so changing that layout affects all seven rows.
   */
  @NonNull
  public final EventIsolatedDetailBinding checkInQrCode;

  @NonNull
  public final ImageView checkedInIcon;

  @NonNull
  public final TextView checkedInLabel;

  @NonNull
  public final ImageView downloadVideoButton;

  @NonNull
  public final ViewAttachmentsListBinding eventAttachmentsView;

  @NonNull
  public final ConstraintLayout eventCheckedInView;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this is the same object
   * returned by getRoot.
   */
  @NonNull
  public final ConstraintLayout eventContainerParent;

  @NonNull
  public final LinearLayout eventContent;

  @NonNull
  public final ConstraintLayout eventHeaderContainer;

  @NonNull
  public final EventIsolatedDetailBinding exportCalendar;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final EventIsolatedDetailBinding hostedBy;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageView imagePlaceholder;

  @NonNull
  public final RelativeLayout imagesContainer;

  @NonNull
  public final IndefinitePagerIndicator imagesIndicatorView;

  @NonNull
  public final ViewPager2 imagesPager;

  @NonNull
  public final NestedScrollableHost imagesPagesContainer;

  /**
   * Nested binding made by ProgressOverlayBinding.bind from the view with id loading_view, not the
   * raw view.
   */
  @NonNull
  public final ProgressOverlayBinding loadingView;

  @NonNull
  public final EventIsolatedDetailBinding mapLabel;

  @NonNull
  public final ImageView muteButton;

  @NonNull
  public final PlayerView player;

  @NonNull
  public final RelativeLayout playerContainer;

  @NonNull
  public final TextView postEventDay;

  @NonNull
  public final NestedScrollView postScrollView;

  @NonNull
  public final TextView postText;

  @NonNull
  public final RelativeLayout postVideoPlaceholder;

  @NonNull
  public final EventIsolatedDetailBinding recurrence;

  @NonNull
  public final TextView registerButton;

  @NonNull
  public final ConstraintLayout registerContainer;

  @NonNull
  public final TextView registerTitle;

  @NonNull
  public final EventIsolatedDetailBinding ticketingLink;

  @NonNull
  public final TextView title;

  @NonNull
  public final ViewPostTopicsBinding topicsView;

  @NonNull
  public final ImageView unmuteButton;

  @NonNull
  public final RecyclerView usersList;

  @NonNull
  public final EventIsolatedDetailBinding videoConferenceLink;

  @NonNull
  public final RelativeLayout videoContainer;

  @NonNull
  public final RelativeLayout videoMuteContainer;

  @NonNull
  public final ImageView videoPlaceholder;

  /**
   * Private so that bind is the only way to build an instance, and its checks run first. The
   * parameters follow the field order; bind passes them positionally, so adding a view means
   * editing the fields, this list and the call in bind in the same order.
   */
  private FragmentEventIsolatedViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull EventActionBarBinding actionBar, @NonNull AddCommentWidget addCommentWidget,
      @NonNull ViewAdminCheckInBinding adminCheckIn,
      @NonNull ViewAdminCheckOutBinding adminCheckOut, @NonNull TextView attending,
      @NonNull TextView checkInButton, @NonNull ConstraintLayout checkInContainer,
      @NonNull EventIsolatedDetailBinding checkInQrCode, @NonNull ImageView checkedInIcon,
      @NonNull TextView checkedInLabel, @NonNull ImageView downloadVideoButton,
      @NonNull ViewAttachmentsListBinding eventAttachmentsView,
      @NonNull ConstraintLayout eventCheckedInView,
      @NonNull ConstraintLayout eventContainerParent, @NonNull LinearLayout eventContent,
      @NonNull ConstraintLayout eventHeaderContainer,
      @NonNull EventIsolatedDetailBinding exportCalendar,
      @NonNull FragmentContainerView fragmentContainer, @NonNull EventIsolatedDetailBinding hostedBy,
      @NonNull ImageView image, @NonNull ImageView imagePlaceholder,
      @NonNull RelativeLayout imagesContainer, @NonNull IndefinitePagerIndicator imagesIndicatorView,
      @NonNull ViewPager2 imagesPager, @NonNull NestedScrollableHost imagesPagesContainer,
      @NonNull ProgressOverlayBinding loadingView, @NonNull EventIsolatedDetailBinding mapLabel,
      @NonNull ImageView muteButton, @NonNull PlayerView player,
      @NonNull RelativeLayout playerContainer, @NonNull TextView postEventDay,
      @NonNull NestedScrollView postScrollView, @NonNull TextView postText,
      @NonNull RelativeLayout postVideoPlaceholder, @NonNull EventIsolatedDetailBinding recurrence,
      @NonNull TextView registerButton, @NonNull ConstraintLayout registerContainer,
      @NonNull TextView registerTitle, @NonNull EventIsolatedDetailBinding ticketingLink,
      @NonNull TextView title, @NonNull ViewPostTopicsBinding topicsView,
      @NonNull ImageView unmuteButton, @NonNull RecyclerView usersList,
      @NonNull EventIsolatedDetailBinding videoConferenceLink,
      @NonNull RelativeLayout videoContainer, @NonNull RelativeLayout videoMuteContainer,
      @NonNull ImageView videoPlaceholder) {
    // Plain assignments with no checks; non-null values rely on bind having broken out before this
    // point for any missing id.
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.addCommentWidget = addCommentWidget;
    this.adminCheckIn = adminCheckIn;
    this.adminCheckOut = adminCheckOut;
    this.attending = attending;
    this.checkInButton = checkInButton;
    this.checkInContainer = checkInContainer;
    this.checkInQrCode = checkInQrCode;
    this.checkedInIcon = checkedInIcon;
    this.checkedInLabel = checkedInLabel;
    this.downloadVideoButton = downloadVideoButton;
    this.eventAttachmentsView = eventAttachmentsView;
    this.eventCheckedInView = eventCheckedInView;
    this.eventContainerParent = eventContainerParent;
    this.eventContent = eventContent;
    this.eventHeaderContainer = eventHeaderContainer;
    this.exportCalendar = exportCalendar;
    this.fragmentContainer = fragmentContainer;
    this.hostedBy = hostedBy;
    this.image = image;
    this.imagePlaceholder = imagePlaceholder;
    this.imagesContainer = imagesContainer;
    this.imagesIndicatorView = imagesIndicatorView;
    this.imagesPager = imagesPager;
    this.imagesPagesContainer = imagesPagesContainer;
    this.loadingView = loadingView;
    this.mapLabel = mapLabel;
    this.muteButton = muteButton;
    this.player = player;
    this.playerContainer = playerContainer;
    this.postEventDay = postEventDay;
    this.postScrollView = postScrollView;
    this.postText = postText;
    this.postVideoPlaceholder = postVideoPlaceholder;
    this.recurrence = recurrence;
    this.registerButton = registerButton;
    this.registerContainer = registerContainer;
    this.registerTitle = registerTitle;
    this.ticketingLink = ticketingLink;
    this.title = title;
    this.topicsView = topicsView;
    this.unmuteButton = unmuteButton;
    this.usersList = usersList;
    this.videoConferenceLink = videoConferenceLink;
    this.videoContainer = videoContainer;
    this.videoMuteContainer = videoMuteContainer;
    this.videoPlaceholder = videoPlaceholder;
  }

  /**
   * Returns the inflated layout root, narrowed to ConstraintLayout from the View that ViewBinding
   * declares.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is not attached. Because LayoutInflater has no
   * parent to build layout params from, the root's layout_ attributes are not applied; use the
   * three-argument form when a parent is known.
   */
  @NonNull
  public static FragmentEventIsolatedViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used for the root's layout params even when attachToParent is false. When
   * attachToParent is true the parent must be non-null, because it is called directly after
   * inflation.
   */
  @NonNull
  public static FragmentEventIsolatedViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so inflate returns the layout's own root rather
    // than the parent; bind needs that root to search from and to cast.
    View root = inflater.inflate(R.layout.fragment_event_isolated_view, parent, false);
    // Attaching here, after inflation, matches what inflating with attach set to true would do,
    // but keeps a reference to the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing id throws only after the root has already been
    // added to the parent.
    return bind(root);
  }

  /**
   * The root must contain every id looked up below and must itself be a ConstraintLayout; either
   * failure throws, and no partly built binding is ever returned.
   */
  @NonNull
  public static FragmentEventIsolatedViewBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block acts as a single exit for missing views: any break skips the constructor
    // call and lands on the error code after the block, with id still holding the id that failed.
    missingId: {
      // The id is stored before each lookup, not after it, because the error code after the block
      // reads this variable to name the view that was not found.
      id = R.id.action_bar;
      // Included layouts are found as plain views first; their type-specific binding is built only
      // once the lookup succeeds.
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      // Binds the included layout at once, so its own lookups run before the next id here is
      // checked.
      EventActionBarBinding binding_actionBar = EventActionBarBinding.bind(actionBar);

      id = R.id.addCommentWidget;
      // findChildViewById is generic in its return type, so the result is assigned without a cast
      // here. A view of another class carrying this id would fail with a ClassCastException at the
      // assignment, not with the missing-view error.
      AddCommentWidget addCommentWidget = ViewBindings.findChildViewById(rootView, id);
      if (addCommentWidget == null) {
        break missingId;
      }

      id = R.id.admin_check_in;
      View adminCheckIn = ViewBindings.findChildViewById(rootView, id);
      if (adminCheckIn == null) {
        break missingId;
      }
      ViewAdminCheckInBinding binding_adminCheckIn = ViewAdminCheckInBinding.bind(adminCheckIn);

      id = R.id.admin_check_out;
      View adminCheckOut = ViewBindings.findChildViewById(rootView, id);
      if (adminCheckOut == null) {
        break missingId;
      }
      ViewAdminCheckOutBinding binding_adminCheckOut = ViewAdminCheckOutBinding.bind(adminCheckOut);

      id = R.id.attending;
      TextView attending = ViewBindings.findChildViewById(rootView, id);
      if (attending == null) {
        break missingId;
      }

      id = R.id.check_in_button;
      TextView checkInButton = ViewBindings.findChildViewById(rootView, id);
      if (checkInButton == null) {
        break missingId;
      }

      id = R.id.check_in_container;
      ConstraintLayout checkInContainer = ViewBindings.findChildViewById(rootView, id);
      if (checkInContainer == null) {
        break missingId;
      }

      // The QR code row reuses the shared detail layout, so the same binding class is built here
      // as for the calendar, host, map, recurrence, ticketing and conference rows further down.
      id = R.id.check_in_qr_code;
      View checkInQrCode = ViewBindings.findChildViewById(rootView, id);
      if (checkInQrCode == null) {
        break missingId;
      }
      EventIsolatedDetailBinding binding_checkInQrCode = EventIsolatedDetailBinding.bind(checkInQrCode);

      id = R.id.checked_in_icon;
      ImageView checkedInIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkedInIcon == null) {
        break missingId;
      }

      id = R.id.checked_in_label;
      TextView checkedInLabel = ViewBindings.findChildViewById(rootView, id);
      if (checkedInLabel == null) {
        break missingId;
      }

      id = R.id.download_video_button;
      ImageView downloadVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadVideoButton == null) {
        break missingId;
      }

      id = R.id.event_attachments_view;
      View eventAttachmentsView = ViewBindings.findChildViewById(rootView, id);
      if (eventAttachmentsView == null) {
        break missingId;
      }
      ViewAttachmentsListBinding binding_eventAttachmentsView = ViewAttachmentsListBinding.bind(eventAttachmentsView);

      id = R.id.event_checked_in_view;
      ConstraintLayout eventCheckedInView = ViewBindings.findChildViewById(rootView, id);
      if (eventCheckedInView == null) {
        break missingId;
      }

      // No lookup is needed because this field is the root itself. The cast throws a
      // ClassCastException if the root is not a ConstraintLayout, but only after the ids checked
      // above have all been found.
      ConstraintLayout eventContainerParent = (ConstraintLayout) rootView;

      id = R.id.event_content;
      LinearLayout eventContent = ViewBindings.findChildViewById(rootView, id);
      if (eventContent == null) {
        break missingId;
      }

      id = R.id.event_header_container;
      ConstraintLayout eventHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (eventHeaderContainer == null) {
        break missingId;
      }

      id = R.id.export_calendar;
      View exportCalendar = ViewBindings.findChildViewById(rootView, id);
      if (exportCalendar == null) {
        break missingId;
      }
      EventIsolatedDetailBinding binding_exportCalendar = EventIsolatedDetailBinding.bind(exportCalendar);

      // A FragmentContainerView is bound like any other view here; nothing in this class adds or
      // changes a fragment inside it.
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.hosted_by;
      View hostedBy = ViewBindings.findChildViewById(rootView, id);
      if (hostedBy == null) {
        break missingId;
      }
      EventIsolatedDetailBinding binding_hostedBy = EventIsolatedDetailBinding.bind(hostedBy);

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_placeholder;
      ImageView imagePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (imagePlaceholder == null) {
        break missingId;
      }

      id = R.id.images_container;
      RelativeLayout imagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (imagesContainer == null) {
        break missingId;
      }

      // IndefinitePagerIndicator comes from a third-party library, and ViewPager2 below it from
      // androidx. Both are looked up independently, and this class does not link the indicator to
      // the pager.
      id = R.id.images_indicator_view;
      IndefinitePagerIndicator imagesIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (imagesIndicatorView == null) {
        break missingId;
      }

      id = R.id.images_pager;
      ViewPager2 imagesPager = ViewBindings.findChildViewById(rootView, id);
      if (imagesPager == null) {
        break missingId;
      }

      id = R.id.images_pages_container;
      // NestedScrollableHost is a project widget, looked up like any platform view; only its class
      // is needed for the typed assignment.
      NestedScrollableHost imagesPagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (imagesPagesContainer == null) {
        break missingId;
      }

      id = R.id.loading_view;
      View loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }
      ProgressOverlayBinding binding_loadingView = ProgressOverlayBinding.bind(loadingView);

      // Another instance of the shared detail binding, separate from the others: each call to bind
      // wraps a different included view.
      id = R.id.map_label;
      View mapLabel = ViewBindings.findChildViewById(rootView, id);
      if (mapLabel == null) {
        break missingId;
      }
      EventIsolatedDetailBinding binding_mapLabel = EventIsolatedDetailBinding.bind(mapLabel);

      id = R.id.mute_button;
      ImageView muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      // PlayerView comes from androidx media3. It is only located here; no player is created or
      // attached by this class.
      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.player_container;
      RelativeLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.post_event_day;
      TextView postEventDay = ViewBindings.findChildViewById(rootView, id);
      if (postEventDay == null) {
        break missingId;
      }

      id = R.id.post_scroll_view;
      NestedScrollView postScrollView = ViewBindings.findChildViewById(rootView, id);
      if (postScrollView == null) {
        break missingId;
      }

      id = R.id.post_text;
      TextView postText = ViewBindings.findChildViewById(rootView, id);
      if (postText == null) {
        break missingId;
      }

      id = R.id.post_video_placeholder;
      RelativeLayout postVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (postVideoPlaceholder == null) {
        break missingId;
      }

      // Included detail row for recurrence, bound like the others before the register views are
      // checked.
      id = R.id.recurrence;
      View recurrence = ViewBindings.findChildViewById(rootView, id);
      if (recurrence == null) {
        break missingId;
      }
      EventIsolatedDetailBinding binding_recurrence = EventIsolatedDetailBinding.bind(recurrence);

      id = R.id.register_button;
      TextView registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.register_container;
      ConstraintLayout registerContainer = ViewBindings.findChildViewById(rootView, id);
      if (registerContainer == null) {
        break missingId;
      }

      id = R.id.register_title;
      TextView registerTitle = ViewBindings.findChildViewById(rootView, id);
      if (registerTitle == null) {
        break missingId;
      }

      id = R.id.ticketing_link;
      View ticketingLink = ViewBindings.findChildViewById(rootView, id);
      if (ticketingLink == null) {
        break missingId;
      }
      EventIsolatedDetailBinding binding_ticketingLink = EventIsolatedDetailBinding.bind(ticketingLink);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Topics are an included layout, so a ViewPostTopicsBinding is stored rather than the view
      // found here.
      id = R.id.topics_view;
      View topicsView = ViewBindings.findChildViewById(rootView, id);
      if (topicsView == null) {
        break missingId;
      }
      ViewPostTopicsBinding binding_topicsView = ViewPostTopicsBinding.bind(topicsView);

      id = R.id.unmute_button;
      ImageView unmuteButton = ViewBindings.findChildViewById(rootView, id);
      if (unmuteButton == null) {
        break missingId;
      }

      id = R.id.users_list;
      // The RecyclerView is returned without an adapter or layout manager; the code that uses this
      // binding must set them.
      RecyclerView usersList = ViewBindings.findChildViewById(rootView, id);
      if (usersList == null) {
        break missingId;
      }

      id = R.id.video_conference_link;
      View videoConferenceLink = ViewBindings.findChildViewById(rootView, id);
      if (videoConferenceLink == null) {
        break missingId;
      }
      // Last of the seven detail-row bindings. Any later failure discards all the nested bindings
      // already built, since none of them is stored until the constructor runs.
      EventIsolatedDetailBinding binding_videoConferenceLink = EventIsolatedDetailBinding.bind(videoConferenceLink);

      id = R.id.video_container;
      RelativeLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.video_mute_container;
      RelativeLayout videoMuteContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoMuteContainer == null) {
        break missingId;
      }

      // Final lookup. Once it succeeds, every local passed to the constructor below is non-null.
      id = R.id.video_placeholder;
      ImageView videoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (videoPlaceholder == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; by this point the cast at
      // eventContainerParent has already succeeded, so both fields hold the same object.
      return new FragmentEventIsolatedViewBinding((ConstraintLayout) rootView, binding_actionBar,
          addCommentWidget, binding_adminCheckIn, binding_adminCheckOut, attending, checkInButton,
          checkInContainer, binding_checkInQrCode, checkedInIcon, checkedInLabel,
          downloadVideoButton, binding_eventAttachmentsView, eventCheckedInView,
          eventContainerParent, eventContent, eventHeaderContainer, binding_exportCalendar,
          fragmentContainer, binding_hostedBy, image, imagePlaceholder, imagesContainer,
          imagesIndicatorView, imagesPager, imagesPagesContainer, binding_loadingView,
          binding_mapLabel, muteButton, player, playerContainer, postEventDay, postScrollView,
          postText, postVideoPlaceholder, binding_recurrence, registerButton, registerContainer,
          registerTitle, binding_ticketingLink, title, binding_topicsView, unmuteButton, usersList,
          binding_videoConferenceLink, videoContainer, videoMuteContainer, videoPlaceholder);
    }
    // Reached only through a break, so id is the first id in lookup order that was missing.
    // getResourceName gives the full resource name, in the package:type/entry form, so a missing
    // check_in_button is reported as its package followed by id/check_in_button.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException with a message, not as a null field,
    // which keeps the NonNull promise on every public field. The first missing id stops the
    // search, so later missing ids show up only on the next run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
