/*
 * Wires seven clickable child views of a GroupChatBottomLayout to the layout's handler methods and
 * later detaches them. The constructor looks up each view by id under a source view and keeps it
 * in a field. It then gives each view a debouncing click listener that calls one method on the
 * target. unbind clears the target first, then removes each listener and view reference. The
 * binding works once: after unbind, a second call throws.
 */
package com.dorralia.raftr.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public class GroupChatBottomLayout_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can clear it. The listeners reach the layout through the final constructor
   * parameter, not through this field.
   */
  private GroupChatBottomLayout target;

  private View view7f0b00d2;

  private View view7f0b00c3;

  private View view7f0b00d4;

  private View view7f0b00d5;

  private View view7f0b00d6;

  private View view7f0b00ca;

  private View view7f0b055d;

  /**
   * The layout itself is the root searched for every id below, so each bound view must sit inside
   * it.
   */
  public GroupChatBottomLayout_ViewBinding(GroupChatBottomLayout target) {
    this(target, target);
  }

  public GroupChatBottomLayout_ViewBinding(final GroupChatBottomLayout target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent under source, and the quoted text names the
    // bound method in that failure message.
    view = Utils.findRequiredView(source, R.id.chat_cancel_edit, "method 'onCancelClicked'");
    view7f0b00d2 = view;
    // DebouncingOnClickListener forwards a click to doClick but drops clicks that come too close
    // after one another, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_send_message_button, "method 'onSendMessage'");
    view7f0b00c3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_add_media_button, "method 'onInsertMedia'");
    view7f0b00d4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInsertMedia();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_add_gif_button, "method 'onInsertGiphy'");
    view7f0b00d5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInsertGiphy();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_take_photo_button, "method 'onTakePhotoClicked'");
    view7f0b00d6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTakePhotoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_add_button, "method 'onAddClicked'");
    view7f0b00ca = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.reply_cancel, "method 'onReplyCancelClicked'");
    view7f0b055d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReplyCancelClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Because target is cleared on the first call, a repeat unbind hits this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing each listener drops the anonymous classes that capture the target, so the views
    // stop referring to it.
    view7f0b00d2.setOnClickListener(null);
    view7f0b00d2 = null;
    view7f0b00c3.setOnClickListener(null);
    view7f0b00c3 = null;
    view7f0b00d4.setOnClickListener(null);
    view7f0b00d4 = null;
    view7f0b00d5.setOnClickListener(null);
    view7f0b00d5 = null;
    view7f0b00d6.setOnClickListener(null);
    view7f0b00d6 = null;
    view7f0b00ca.setOnClickListener(null);
    view7f0b00ca = null;
    view7f0b055d.setOnClickListener(null);
    view7f0b055d = null;
  }
}
