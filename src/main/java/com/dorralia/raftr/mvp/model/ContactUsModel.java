/*
 * Builds a request body and posts it to the contact endpoint in the background. Both public entry
 * points go through send. send reports success as ContactUsSuccessEvent and failure only as
 * ForceHideWaitOverlayEvent, with no error details. setRaft must be called before
 * claimRaftContact, because that method reads the raft's pk.
 */
package com.dorralia.raftr.mvp.model;

import com.dorralia.raftr.api.CustomDisposableObserver;
import com.dorralia.raftr.api.RaftrApiService;
import com.dorralia.raftr.api.entities.Raft;
import com.dorralia.raftr.base.BaseModel;
import com.dorralia.raftr.events.contact.ContactUsSuccessEvent;
import com.dorralia.raftr.events.ForceHideWaitOverlayEvent;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

/**
 * Sends a message to the app's support: a plain message, possibly anonymous, or a request to claim
 * a raft.
 */
public class ContactUsModel extends BaseModel {

    /**
     * Set by callers through setRaft and read back through getRaft. claimRaftContact uses it for
     * raft_id.
     */
    private Raft raft;

    public void setRaft(Raft raft) {
        this.raft = raft;
    }

    public Raft getRaft() {
        return raft;
    }

    public void sendContact(String text, boolean anonymous) {
        Map<String, Object> body = new HashMap<>();
        body.put("message", text);
        body.put("anonymous", anonymous);
        send(body);
    }

    /**
     * If raft is still null, getPk throws a NullPointerException before any request is sent.
     */
    public void claimRaftContact(String subject, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("subject", subject);
        body.put("message", text);
        body.put("raft_id", raft.getPk());
        send(body);
    }

    /**
     * The body keys differ by caller. A plain message sends message and anonymous, while a claim
     * sends subject, message and raft_id.
     */
    private void send(Map<String, Object> body) {
        Disposable disposable = RaftrApiService.getInstance().postContact(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new ForceHideWaitOverlayEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        getBus().post(new ContactUsSuccessEvent());
                    }
                });
        // Kept with the model's other subscriptions in compositeSubscription.
        compositeSubscription.add(disposable);
    }
}
