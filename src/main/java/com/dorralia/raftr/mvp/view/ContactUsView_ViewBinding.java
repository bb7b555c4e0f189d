/*
 * Binds the contact-us screen's views into the fields of a ContactUsView and routes taps on the
 * send view to its onSendContactClick handler. The constructor needs an inflated layout, because
 * each lookup requires its view to exist. unbind undoes the binding and may run only once.
 */
package com.dorralia.raftr.mvp.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.base.ActivityView_ViewBinding;

@SuppressWarnings({"unchecked", "UnusedParameters"})
public class ContactUsView_ViewBinding extends ActivityView_ViewBinding {
  private ContactUsView target;

  // Holds the clicked view separately so unbind can still detach its listener after the target's
  // sendContact field has been nulled.
  private View sendContactListenerView;

  public ContactUsView_ViewBinding(final ContactUsView target, View source) {
    // The base binding runs first, so any views it owns are bound before this class adds its own.
    super(target, source);

    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.contactDescription = Utils.findRequiredViewAsType(source, R.id.contact_description, "field 'contactDescription'", EditText.class);
    target.sendAnonymously = Utils.findRequiredViewAsType(source, R.id.send_anonymously, "field 'sendAnonymously'", CheckBox.class);
    // A single lookup feeds both the field and the click handler; the description names both, so
    // an error about a missing view says which binding needed it.
    view = Utils.findRequiredView(source, R.id.send_contact, "field 'sendContact' and method 'onSendContactClick'");
    target.sendContact = Utils.castView(view, R.id.send_contact, "field 'sendContact'", TextView.class);
    sendContactListenerView = view;
    // The debouncing listener filters rapid repeat taps, so a double tap does not fire
    // onSendContactClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendContactClick();
      }
    });
    target.viewTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'viewTitle'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.contact_us_title, "field 'title'", TextView.class);
    target.sendAnonymouslyView = Utils.findRequiredView(source, R.id.send_anonymously_container, "field 'sendAnonymouslyView'");
    target.charactersCount = Utils.findRequiredViewAsType(source, R.id.characters_count, "field 'charactersCount'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactUsView target = this.target;
    // Clearing the target first makes unbind one-shot: a second call throws instead of running the
    // cleanup again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.contactDescription = null;
    target.sendAnonymously = null;
    target.sendContact = null;
    target.viewTitle = null;
    target.title = null;
    target.sendAnonymouslyView = null;
    target.charactersCount = null;

    sendContactListenerView.setOnClickListener(null);
    sendContactListenerView = null;

    super.unbind();
  }
}
