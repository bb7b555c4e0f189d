/*
 * Collects sign-up fields one setter at a time, then either registers a new user or updates the
 * current user's name and class year. Every request runs on the IO scheduler and reports back on
 * the main thread through event-bus posts. A successful profile update starts a chain: it stores
 * the profile, fetches nudges, then fetches alert messages, and only then posts
 * ProfileUpdatedEvent. Field errors from the server are parsed differently on the two paths: Gson
 * for sign-up, hand trimming of JSON strings for update.
 */
package com.dorralia.raftr.mvp.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorralia.raftr.api.CustomDisposableObserver;
import com.dorralia.raftr.api.PagedResult;
import com.dorralia.raftr.api.RaftrApiService;
import com.dorralia.raftr.api.SignUpErrorResponse;
import com.dorralia.raftr.api.entities.Persona;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.api.entities.SignUpData;
import com.dorralia.raftr.api.entities.body.EditProfileData;
import com.dorralia.raftr.api.entities.profile.Community;
import com.dorralia.raftr.base.BaseModel;
import com.dorralia.raftr.events.nameinput.ProfileUpdatedEvent;
import com.dorralia.raftr.events.nameinput.SignUpFailedEvent;
import com.dorralia.raftr.events.nameinput.SignUpSuccessEvent;
import com.dorralia.raftr.importantnudge.model.AlertMessage;
import com.dorralia.raftr.nudge.UserNudge;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public class NameInputModel extends BaseModel {

    private Community community;
    private Persona persona;
    private String registrationCode;
    private String email;
    private String password;
    private String phone;
    /**
     * Boxed so that an unset year stays null and is sent as null rather than 0.
     */
    private Integer classYear;
    private String name;
    private String lastName;

    public void setCommunity(Community community) {
        this.community = community;
    }

    public Community getCommunity() {
        return community;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setClassYear(int classYear) {
        this.classYear = classYear;
    }

    public Integer getClassYear() { return classYear; }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Sign up an user using the entered data
     */
    public void signUpUser() {
        // The community and persona must be set before calling, because their getPk is called
        // directly. Class year is sent as text, so 2025 becomes "2025".
        SignUpData signUpData = new SignUpData(
                name,
                lastName,
                classYear != null ? String.valueOf(classYear) : null,
                email,
                password,
                registrationCode,
                community.getPk());
        signUpData.setPersona(persona.getPk());
        // Phone is optional and may be null.
        signUpData.setPhone(phone);

        Disposable disposable = RaftrApiService.getInstance().signUpUser(signUpData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<Response<ResponseBody>>() {

            @Override
            public void onError(Throwable e) {
                // The flag is true only when the host could not be resolved, letting listeners
                // tell a lookup failure apart from other errors.
                getBus().post(new SignUpFailedEvent(e instanceof UnknownHostException));
            }

            @Override
            public void onNext(Response<ResponseBody> signUpResponse) {
                // Only a 2xx response counts as success; other statuses still arrive here rather
                // than in onError, because the observer takes the raw Response.
                if(signUpResponse.isSuccessful()) {
                    // The email and password are saved to shared data before the success event, so
                    // listeners can use them at once.
                    raftrData.setMail(email);
                    raftrData.setPassword(password);
                    getBus().post(new SignUpSuccessEvent());
                } else {
                    try {
                        // If the error body is absent or parses to null, no event is posted from
                        // this branch.
                        if(signUpResponse.errorBody() != null) {
                            // Reading the body with string() consumes it, so it can only be read
                            // once.
                            SignUpErrorResponse signUpErrorResponse = new Gson().
                                    fromJson(signUpResponse.errorBody().string(), SignUpErrorResponse.class);
                            if (signUpErrorResponse != null) {
                                getBus().post(
                                        new SignUpFailedEvent(
                                                signUpErrorResponse.getFirstNameErrors(),
                                                signUpErrorResponse.getLastNameErrors(),
                                                signUpErrorResponse.getNameErrors()
                                        )
                                );
                            }
                        }
                    } catch (IOException | JsonSyntaxException e) {
                        // Reading or parsing the error body failed, so a generic failure is posted
                        // without field errors.
                        e.printStackTrace();
                        getBus().post(new SignUpFailedEvent());
                    }
                }
            }
        });
        compositeSubscription.add(disposable);
    }

    /**
     * Sends only first name, last name and class year; the other collected fields are not part of
     * an update.
     */
    public void updateUser() {
        EditProfileData editProfileData = new EditProfileData(
                name,
                lastName,
                classYear != null ? String.valueOf(classYear) : null);

        Disposable disposable = RaftrApiService.getInstance().updateUser(editProfileData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<Profile>() {

                    @Override
                    public void onError(Throwable e) {
                        // An HttpException means the server answered with an error status; its
                        // body is expected to be a JSON object keyed by field name.
                        if (e instanceof HttpException) {
                            HttpException httpException = (HttpException) e;
                            ResponseBody resp_body = httpException.response().errorBody();
                            try {
                                JSONObject jObjError = new JSONObject(resp_body.string());
                                // A missing or null key leaves that field's error list null.
                                String lastName = jObjError.isNull("last_name") ? null : jObjError.getString("last_name");
                                String firstName = jObjError.isNull("first_name") ? null : jObjError.getString("first_name");
                                String name = jObjError.isNull("name") ? null : jObjError.getString("name");

                                //getting rid of brackets from lastname String
                                List<String> lastNameFinal = null;
                                // Drops the first two and last three characters of the value, so
                                // ["abc."] yields abc. Each present field ends up as a one-element list.
                                if (lastName != null) {
                                    lastNameFinal = new ArrayList<>();
                                    lastNameFinal.add(lastName.substring(2,lastName.length()-3));
                                }

                                //getting rid of brackets from firstname String
                                List<String> firstnameFinal = null;
                                if (firstName != null) {
                                    firstnameFinal = new ArrayList<>();
                                    firstnameFinal.add(firstName.substring(2,firstName.length()-3));
                                }

                                //getting rid of brackets from name String
                                List<String> nameFinal = null;
                                if (name != null) {
                                    nameFinal = new ArrayList<>();
                                    nameFinal.add(name.substring(2,name.length()-3));
                                }

                                // The update path reuses the sign-up failure event, passing first
                                // name, last name, then name, each null when the server sent no
                                // error for it.
                                getBus().post(new SignUpFailedEvent(firstnameFinal, lastNameFinal, nameFinal));

                            } catch (JSONException | IOException e1) {
                                // A body that is not valid JSON, or cannot be read, is only
                                // printed, and no failure event is posted.
                                e1.printStackTrace();
                            }
                        } else {
                            // Errors that are not HTTP errors, such as network failures, get a
                            // generic failure event with no field errors.
                            getBus().post(new SignUpFailedEvent());
                        }
                    }

                    @Override
                    public void onNext(Profile profile) {
                        // The profile is stored before the follow-up fetches, so getOwnProfile
                        // already returns it while they run.
                        raftrData.setOwnProfile(profile);
                        fetchNudges(profile);
                    }
                });

        compositeSubscription.add(disposable);
    }

    /**
     * Either outcome moves on to fetchAlertMessages, so a failed nudge request does not stop the
     * chain; on error the stored nudges are left unchanged.
     */
    public void fetchNudges(final Profile profile) {
        Disposable disposable = RaftrApiService.getInstance().getNudges()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<UserNudge>>() {

                    @Override
                    public void onError(Throwable e) {
                        fetchAlertMessages(profile);
                    }

                    @Override
                    public void onNext(PagedResult<UserNudge> userNudgePagedResult) {
                        raftrData.setUserNudges(userNudgePagedResult.result);
                        fetchAlertMessages(profile);
                    }
                });

        compositeSubscription.add(disposable);
    }

    /**
     * Last step of the update chain: ProfileUpdatedEvent is posted with the profile from
     * updateUser on success and on error alike.
     */
    public void fetchAlertMessages(final Profile profile) {
        Disposable disposable = RaftrApiService.getInstance().getAlertMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<AlertMessage>>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new ProfileUpdatedEvent(profile));
                    }

                    @Override
                    public void onNext(PagedResult<AlertMessage> alertMessagePagedResult) {
                        // Only the result list is stored; the paging links are ignored.
                        raftrData.setAlertMessages(alertMessagePagedResult.result);
                        getBus().post(new ProfileUpdatedEvent(profile));
                    }
                });

        compositeSubscription.add(disposable);
    }

    public boolean isLoggedIn() {
        // True when the stored token is non-null and non-empty, since TextUtils.isEmpty treats
        // null as empty.
        return !(TextUtils.isEmpty(raftrData.getToken()));
    }

    @Override
    public Profile getOwnProfile() {
        return raftrData.getOwnProfile();
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

}
