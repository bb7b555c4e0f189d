/*
 * Binds the calendar_event layout to typed fields. inflate builds the tree from
 * R.layout.calendar_event and hands the root to bind. bind finds each required child by id, wraps
 * included sections in their own binding classes and passes everything to the private constructor.
 * The labeled block missingId is the single failure exit: each lookup first stores its id in the
 * shared local id, so a null result breaks out with id naming that view. A binding is built only
 * when all lookups succeed, so every public field is non-null.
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
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator;
import com.dorralia.raftr.R;
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget;
import com.dorralia.raftr.views.ExpandableTextView;
import com.dorralia.raftr.widgets.NestedScrollableHost;

/**
 * Holds direct references to the views of one inflated calendar_event tree; all fields are final
 * and set once through bind, so a binding stays tied to the root it was made from.
 */
public final class CalendarEventBinding implements ViewBinding {
  /**
   * Root of the tree, exposed through getRoot rather than as a public field; bind casts the view
   * it receives to LinearLayout, so the layout's top element has to be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the nested binding for the included action bar section, not a bare view; its children
   * are reached through that binding's own fields.
   */
  @NonNull
  public final EventActionBarBinding actionBar;

  @NonNull
  public final AddCommentWidget addCommentWidget;

  @NonNull
  public final ViewAttachmentsListBinding attachmentsView;

  @NonNull
  public final ImageView blurredBackground;

  @NonNull
  public final ViewEventCheckInBinding checkIn;

  @NonNull
  public final TextView conferenceLink;

  @NonNull
  public final LinearLayout contentView;

  @NonNull
  public final ImageView downloadVideoButton;

  @NonNull
  public final ViewPostHeaderBinding header;

  @NonNull
  public final View headerSpace;

  /**
   * bind only finds the indicator; nothing here links it to imagesPager, so any link between them
   * is made by callers.
   */
  @NonNull
  public final IndefinitePagerIndicator imagesIndicatorView;

  @NonNull
  public final ViewPager2 imagesPager;

  @NonNull
  public final NestedScrollableHost imagesPagesContainer;

  @NonNull
  public final TextView location;

  @NonNull
  public final ViewPinnedNoteBinding pinnedView;

  @NonNull
  public final TextView postEventDay;

  @NonNull
  public final ImageView postImage;

  @NonNull
  public final CardView postImageFrame;

  /**
   * The binding exposes the player surface only; no player is created or attached in this class.
   */
  @NonNull
  public final PlayerView postVideo;

  @NonNull
  public final RelativeLayout postVideoContainer;

  @NonNull
  public final RelativeLayout postVideoFrame;

  @NonNull
  public final RelativeLayout postVideoMuteContainer;

  @NonNull
  public final ImageView postVideoMuteIcon;

  @NonNull
  public final ImageView postVideoPlaceholder;

  @NonNull
  public final ImageView postVideoSoundIcon;

  /**
   * Two separate views, found under the ids repost and repost_view, are each wrapped in their own
   * RepostItemCompactBinding, so the two fields never share a view.
   */
  @NonNull
  public final RepostItemCompactBinding repost;

  @NonNull
  public final ExpandableTextView repostPostBody;

  @NonNull
  public final RepostItemCompactBinding repostView;

  @NonNull
  public final TextView ticketingLink;

  @NonNull
  public final TextView title;

  @NonNull
  public final ViewPostTopicsBinding topicsView;

  /**
   * Private so that instances only come from bind, which has already checked each argument for
   * null; the constructor stores them without further checks.
   */
  private CalendarEventBinding(@NonNull LinearLayout rootView, @NonNull EventActionBarBinding actionBar,
      @NonNull AddCommentWidget addCommentWidget, @NonNull ViewAttachmentsListBinding attachmentsView,
      @NonNull ImageView blurredBackground, @NonNull ViewEventCheckInBinding checkIn,
      @NonNull TextView conferenceLink, @NonNull LinearLayout contentView,
      @NonNull ImageView downloadVideoButton, @NonNull ViewPostHeaderBinding header,
      @NonNull View headerSpace, @NonNull IndefinitePagerIndicator imagesIndicatorView,
      @NonNull ViewPager2 imagesPager, @NonNull NestedScrollableHost imagesPagesContainer,
      @NonNull TextView location, @NonNull ViewPinnedNoteBinding pinnedView,
      @NonNull TextView postEventDay, @NonNull ImageView postImage,
      @NonNull CardView postImageFrame, @NonNull PlayerView postVideo,
      @NonNull RelativeLayout postVideoContainer, @NonNull RelativeLayout postVideoFrame,
      @NonNull RelativeLayout postVideoMuteContainer, @NonNull ImageView postVideoMuteIcon,
      @NonNull ImageView postVideoPlaceholder, @NonNull ImageView postVideoSoundIcon,
      @NonNull RepostItemCompactBinding repost, @NonNull ExpandableTextView repostPostBody,
      @NonNull RepostItemCompactBinding repostView, @NonNull TextView ticketingLink,
      @NonNull TextView title, @NonNull ViewPostTopicsBinding topicsView) {
    // Plain assignments; no view is configured or modified here.
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.addCommentWidget = addCommentWidget;
    this.attachmentsView = attachmentsView;
    this.blurredBackground = blurredBackground;
    this.checkIn = checkIn;
    this.conferenceLink = conferenceLink;
    this.contentView = contentView;
    this.downloadVideoButton = downloadVideoButton;
    this.header = header;
    this.headerSpace = headerSpace;
    this.imagesIndicatorView = imagesIndicatorView;
    this.imagesPager = imagesPager;
    this.imagesPagesContainer = imagesPagesContainer;
    this.location = location;
    this.pinnedView = pinnedView;
    this.postEventDay = postEventDay;
    this.postImage = postImage;
    this.postImageFrame = postImageFrame;
    this.postVideo = postVideo;
    this.postVideoContainer = postVideoContainer;
    this.postVideoFrame = postVideoFrame;
    this.postVideoMuteContainer = postVideoMuteContainer;
    this.postVideoMuteIcon = postVideoMuteIcon;
    this.postVideoPlaceholder = postVideoPlaceholder;
    this.postVideoSoundIcon = postVideoSoundIcon;
    this.repost = repost;
    this.repostPostBody = repostPostBody;
    this.repostView = repostView;
    this.ticketingLink = ticketingLink;
    this.title = title;
    this.topicsView = topicsView;
  }

  /**
   * Satisfies ViewBinding by returning the outermost view of the tree, the same object inflate
   * created or bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params generated from a parent until the
   * caller adds it somewhere.
   */
  @NonNull
  public static CalendarEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only while attachToParent is false, since the true branch calls
   * parent.addView.
   */
  @NonNull
  public static CalendarEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent with attachToRoot false lets the inflater create layout params matching
    // the parent's type without attaching; the inflater then returns the new view rather than the
    // parent, which bind needs, and attaching is done explicitly below.
    View root = inflater.inflate(R.layout.calendar_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id in lookup order; for example, if both
   * location and title are absent, only location is reported because its lookup runs first.
   */
  @NonNull
  public static CalendarEventBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.action_bar;
      // findChildViewById searches below rootView, so the root's own id never satisfies these
      // lookups.
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      // Included sections are found as plain View and handed straight to the nested binding's
      // bind, which resolves that section's own children before the next lookup here starts.
      EventActionBarBinding binding_actionBar = EventActionBarBinding.bind(actionBar);

      id = R.id.addCommentWidget;
      // Typed results come from findChildViewById's generic return; if the view under this id is
      // of another class, the assignment throws ClassCastException instead of reaching the
      // missing-id error.
      AddCommentWidget addCommentWidget = ViewBindings.findChildViewById(rootView, id);
      if (addCommentWidget == null) {
        break missingId;
      }

      id = R.id.attachments_view;
      View attachmentsView = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsView == null) {
        break missingId;
      }
      ViewAttachmentsListBinding binding_attachmentsView = ViewAttachmentsListBinding.bind(attachmentsView);

      id = R.id.blurred_background;
      ImageView blurredBackground = ViewBindings.findChildViewById(rootView, id);
      if (blurredBackground == null) {
        break missingId;
      }

      id = R.id.check_in;
      View checkIn = ViewBindings.findChildViewById(rootView, id);
      if (checkIn == null) {
        break missingId;
      }
      ViewEventCheckInBinding binding_checkIn = ViewEventCheckInBinding.bind(checkIn);

      id = R.id.conference_link;
      TextView conferenceLink = ViewBindings.findChildViewById(rootView, id);
      if (conferenceLink == null) {
        break missingId;
      }

      id = R.id.content_view;
      LinearLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.download_video_button;
      ImageView downloadVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadVideoButton == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      ViewPostHeaderBinding binding_header = ViewPostHeaderBinding.bind(header);

      id = R.id.header_space;
      View headerSpace = ViewBindings.findChildViewById(rootView, id);
      if (headerSpace == null) {
        break missingId;
      }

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
      NestedScrollableHost imagesPagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (imagesPagesContainer == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.pinned_view;
      View pinnedView = ViewBindings.findChildViewById(rootView, id);
      if (pinnedView == null) {
        break missingId;
      }
      ViewPinnedNoteBinding binding_pinnedView = ViewPinnedNoteBinding.bind(pinnedView);

      id = R.id.post_event_day;
      TextView postEventDay = ViewBindings.findChildViewById(rootView, id);
      if (postEventDay == null) {
        break missingId;
      }

      id = R.id.post_image;
      ImageView postImage = ViewBindings.findChildViewById(rootView, id);
      if (postImage == null) {
        break missingId;
      }

      id = R.id.post_image_frame;
      CardView postImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (postImageFrame == null) {
        break missingId;
      }

      id = R.id.post_video;
      PlayerView postVideo = ViewBindings.findChildViewById(rootView, id);
      if (postVideo == null) {
        break missingId;
      }

      id = R.id.post_video_container;
      RelativeLayout postVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (postVideoContainer == null) {
        break missingId;
      }

      id = R.id.post_video_frame;
      RelativeLayout postVideoFrame = ViewBindings.findChildViewById(rootView, id);
      if (postVideoFrame == null) {
        break missingId;
      }

      id = R.id.post_video_mute_container;
      RelativeLayout postVideoMuteContainer = ViewBindings.findChildViewById(rootView, id);
      if (postVideoMuteContainer == null) {
        break missingId;
      }

      id = R.id.post_video_mute_icon;
      ImageView postVideoMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (postVideoMuteIcon == null) {
        break missingId;
      }

      id = R.id.post_video_placeholder;
      ImageView postVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (postVideoPlaceholder == null) {
        break missingId;
      }

      id = R.id.post_video_sound_icon;
      ImageView postVideoSoundIcon = ViewBindings.findChildViewById(rootView, id);
      if (postVideoSoundIcon == null) {
        break missingId;
      }

      id = R.id.repost;
      View repost = ViewBindings.findChildViewById(rootView, id);
      if (repost == null) {
        break missingId;
      }
      RepostItemCompactBinding binding_repost = RepostItemCompactBinding.bind(repost);

      id = R.id.repost_post_body;
      ExpandableTextView repostPostBody = ViewBindings.findChildViewById(rootView, id);
      if (repostPostBody == null) {
        break missingId;
      }

      id = R.id.repost_view;
      View repostView = ViewBindings.findChildViewById(rootView, id);
      if (repostView == null) {
        break missingId;
      }
      // Same binding class as repost, applied to a different view found under repost_view.
      RepostItemCompactBinding binding_repostView = RepostItemCompactBinding.bind(repostView);

      id = R.id.ticketing_link;
      TextView ticketingLink = ViewBindings.findChildViewById(rootView, id);
      if (ticketingLink == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topics_view;
      View topicsView = ViewBindings.findChildViewById(rootView, id);
      if (topicsView == null) {
        break missingId;
      }
      ViewPostTopicsBinding binding_topicsView = ViewPostTopicsBinding.bind(topicsView);

      // The root is cast to LinearLayout only here, after every lookup, so a root of another type
      // passes all checks and then fails with ClassCastException.
      return new CalendarEventBinding((LinearLayout) rootView, binding_actionBar, addCommentWidget,
          binding_attachmentsView, blurredBackground, binding_checkIn, conferenceLink, contentView,
          downloadVideoButton, binding_header, headerSpace, imagesIndicatorView, imagesPager,
          imagesPagesContainer, location, binding_pinnedView, postEventDay, postImage, postImageFrame,
          postVideo, postVideoContainer, postVideoFrame, postVideoMuteContainer, postVideoMuteIcon,
          postVideoPlaceholder, postVideoSoundIcon, binding_repost, repostPostBody, binding_repostView,
          ticketingLink, title, binding_topicsView);
    }
    // Reached only through a break, so id still holds the value stored just before the failed
    // lookup; getResourceName turns it into the package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
