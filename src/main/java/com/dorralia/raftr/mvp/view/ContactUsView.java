/*
 * Shows a one-field form that either writes to support or asks to claim a raft, chosen by
 * initView. initView sets the titles and keeps Send disabled until the text has a non-blank
 * character. It also keeps a live length counter. Tapping Send posts the trimmed text together
 * with the anonymous checkbox state. initView must run before the form is used, because it is the
 * only place that registers the text watcher.
 */
package com.dorralia.raftr.mvp.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dorralia.raftr.R;
import com.dorralia.raftr.base.ActivityView;
import com.dorralia.raftr.base.BaseActivity;
import com.dorralia.raftr.events.contact.ContactSendEvent;
import com.squareup.otto.Bus;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * Contact form: a message to support, optionally anonymous, or a request to claim a raft (then the
 * anonymous option is hidden). Send posts ContactSendEvent.
 */
public class ContactUsView extends ActivityView {

    /**
     * Used only as the second number in the characters_count counter.
     */
    private static final int MAX_LENGTH = 500;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.contact_description)
    EditText contactDescription;
    @BindView(R.id.send_anonymously)
    CheckBox sendAnonymously;
    @BindView(R.id.send_contact)
    TextView sendContact;
    @BindView(R.id.title)
    TextView viewTitle;
    @BindView(R.id.contact_us_title)
    TextView title;
    @BindView(R.id.send_anonymously_container)
    View sendAnonymouslyView;
    @BindView(R.id.characters_count)
    TextView charactersCount;

    /**
     * Makes the toolbar the action bar with a back arrow and no title text; the visible title is
     * the separate viewTitle set in initView.
     */
    public ContactUsView(BaseActivity activity, Bus bus) {
        super(activity, bus);
        getActivity().setSupportActionBar(toolbar);
        getActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_back);
    }

    public void initView(boolean claimRaft) {
        if (claimRaft) {
            viewTitle.setText(R.string.claim_raft);
            title.setText(R.string.claim_raft_message);
            // In claim mode the option is hidden, but onSendContactClick still reads the checkbox,
            // so its checked state is sent in both modes.
            sendAnonymouslyView.setVisibility(View.GONE);
        } else {
            viewTitle.setText(R.string.contact_us);
            title.setText(R.string.contact_us_message);
            sendAnonymouslyView.setVisibility(View.VISIBLE);
        }
        // Send and the counter start at the empty state, because the watcher updates them only
        // after the first edit.
        sendContact.setEnabled(false);
        charactersCount.setText(getActivity().getString(R.string.characters_count, 0, MAX_LENGTH));
        contactDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace alone keeps Send disabled, while the counter shows the raw length: "
                // hi " enables Send and shows 5.
                sendContact.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                charactersCount.setText(getActivity().getString(R.string.characters_count, s.length(), MAX_LENGTH));
            }
        });
    }

    @OnClick(R.id.send_contact)
    public void onSendContactClick() {
        // The posted text is trimmed, so it can be shorter than the number the counter showed.
        bus.post(new ContactSendEvent(contactDescription.getText().toString().trim(), sendAnonymously.isChecked()));
    }
}
