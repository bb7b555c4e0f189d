/*
 * Sends a contact message in one of two modes. With a raft, it builds a claim email whose subject
 * and body come from string resources and the user's own profile. Without one, it sends the typed
 * text together with an anonymous flag. Bus events start the send, and on success the activity
 * finishes with RESULT_OK.
 */
package com.dorralia.raftr.mvp.presenter;

import android.app.Activity;

import com.squareup.otto.Subscribe;
import com.dorralia.raftr.R;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.api.entities.Raft;
import com.dorralia.raftr.base.BaseActivity;
import com.dorralia.raftr.base.BasePresenter;
import com.dorralia.raftr.events.contact.ContactSendEvent;
import com.dorralia.raftr.events.contact.ContactUsSuccessEvent;
import com.dorralia.raftr.mvp.model.ContactUsModel;
import com.dorralia.raftr.mvp.view.ContactUsView;

public class ContactUsPresenter extends BasePresenter {
    private ContactUsModel model;
    private ContactUsView view;

    public ContactUsPresenter(ContactUsModel model, ContactUsView view) {
        super(model, view);
        this.model = model;
        this.view = view;
    }

    /**
     * The raft has to be stored before any send event, since onContactSendEvent branches on
     * model.getRaft(); the view is told whether it is in claim mode.
     */
    public void initialize(Raft raft) {
        model.setRaft(raft);
        view.initView((raft != null));
    }

    @Subscribe
    public void onContactSendEvent(ContactSendEvent event) {
        // The overlay is shown before either branch and closed in onContactUsSuccessEvent.
        showWaitOverlay();
        if (model.getRaft() != null) {
            String subject = view.getActivity().getString(R.string.claim_subject, model.getRaft().getName());
            Profile profile = model.getRaftrData().getOwnProfile();
            BaseActivity activity = view.getActivity();
            // The claim body's format arguments go in this order: own name, own email, raft name,
            // then the user's text.
            String body = activity.getString(R.string.claim_body, profile.getName(), profile.getEmail(), model.getRaft().getName(), event.getText());
            model.claimRaftContact(subject, body);
        } else {
            model.sendContact(event.getText(), event.getAnonymous());
        }
    }

    @Subscribe
    public void onContactUsSuccessEvent(ContactUsSuccessEvent event) {
        closeWaitOverlay();
        // RESULT_OK is set before finish so the calling activity receives it.
        view.getActivity().setResult(Activity.RESULT_OK);
        view.getActivity().finish();
    }
}
