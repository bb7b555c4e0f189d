/*
 * Loads a user's profile from the API and then, keyed by that profile's pk, their rafts,
 * direct-message state, DM files and follow, mute and block actions. Results come back only as
 * events posted on the bus, never as return values. getUserProfile has to succeed first, because
 * it caches the profile and several other calls return silently while it is null. Every request
 * runs on the io scheduler and delivers on the Android main thread, so cached state is written
 * only there, and each subscription is added to compositeSubscription. Rafts and followers page
 * separately: the caller advances each page counter, and the model stops once the server reports
 * no next link.
 */
package com.dorralia.raftr.mvp.model.fragment;

import com.dorralia.raftr.api.CustomDisposableObserver;
import com.dorralia.raftr.api.PagedResult;
import com.dorralia.raftr.api.RaftrApiService;
import com.dorralia.raftr.api.entities.Attachment;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.api.entities.Raft;
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData;
import com.dorralia.raftr.api.entities.chat.ChatProfile;
import com.dorralia.raftr.base.BaseFragmentModel;
import com.dorralia.raftr.events.userprofile.BlockUserSuccessEvent;
import com.dorralia.raftr.events.userprofile.DMFilesReceivedEvent;
import com.dorralia.raftr.events.userprofile.FetchFollowersFailedEvent;
import com.dorralia.raftr.events.userprofile.GetDMFailedEvent;
import com.dorralia.raftr.events.userprofile.GetDMSuccessEvent;
import com.dorralia.raftr.events.userprofile.GetFollowersSuccessEvent;
import com.dorralia.raftr.events.userprofile.GetProfileFailedEvent;
import com.dorralia.raftr.events.userprofile.GetProfileSuccessEvent;
import com.dorralia.raftr.events.userprofile.GetRaftsSuccessEvent;
import com.dorralia.raftr.events.userprofile.MuteDMFailedEvent;
import com.dorralia.raftr.events.userprofile.ProfileNotFoundEvent;
import com.dorralia.raftr.events.userprofile.UserUnblockFailedEvent;
import com.dorralia.raftr.events.userprofile.UserUnblockedEvent;
import com.dorralia.raftr.utils.DataUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava2.HttpException;

import timber.log.Timber;

public class UserProfileModel extends BaseFragmentModel {
    /**
     * Set by each successful getUserProfile; its pk keys every per-user request below except the
     * followers query.
     */
    private Profile profile;
    private final List<Raft> rafts = new ArrayList<>();
    /**
     * One-based raft page, changed only by incrementPage, so a repeated getUserRafts without it
     * asks for the same page again.
     */
    private int page = 1;
    /**
     * Page size shared by the rafts and followers queries.
     */
    private final int limit = 20;
    /**
     * Starts true so the first getUserRafts runs; after that it mirrors whether the last raft page
     * had a next link.
     */
    private boolean hasMore = true;
    /**
     * Given by setUserPk and used only by getFollowersAndFollowing, independently of the cached
     * profile.
     */
    private int userPk;
    private int followersPage = 1;
    private boolean hasMoreFollowers = true;

    public void getUserProfile(String userId) {
        Disposable disposable = RaftrApiService.getInstance()
                .getProfile(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<Profile>() {
            @Override
            public void onError(Throwable e) {
                // A 404 means the user does not exist; any other failure, including non-HTTP
                // errors such as a lost connection, is posted as GetProfileFailedEvent.
                if (e instanceof HttpException && ((HttpException) e).code() == 404) {
                    getBus().post(new ProfileNotFoundEvent());
                } else {
                    getBus().post(new GetProfileFailedEvent());
                }

            }

            @Override
            public void onNext(Profile profile) {
                // Cached before posting so subscribers that call getProfile() from the success
                // event already see the new profile.
                UserProfileModel.this.profile = profile;
                getBus().post(new GetProfileSuccessEvent(profile));
            }
        });
        compositeSubscription.add(disposable);
    }

    public void getUserRafts() {
        // Both guards return without posting anything, so a caller waiting for an event gets none
        // once paging has ended or before a profile is loaded.
        if (!hasMore) {
            return;
        }
        if (profile == null) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .getUserRafts(String.valueOf(profile.getPk()), page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<Raft>>() {
            @Override
            public void onError(Throwable e) {
                getBus().post(new GetProfileFailedEvent());
            }

            @Override
            public void onNext(PagedResult<Raft> rafts) {
                // Pages build up in order: after loading page 1, then incrementPage and a second
                // call, the list holds page 1 followed by page 2, while the event carries only the
                // newest page.
                UserProfileModel.this.rafts.addAll(rafts.getResult());
                // If the server returns no next link on page 3, hasMore becomes false and every
                // later getUserRafts call is a no-op.
                UserProfileModel.this.hasMore = rafts.getLinks().getNext() != null;
                getBus().post(new GetRaftsSuccessEvent(rafts.getResult()));
            }
        });
        compositeSubscription.add(disposable);
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Has to be called between loads to move on; getUserRafts never advances the page itself.
     */
    public void incrementPage() {
        this.page++;
    }

    public void getDMs() {
        if (profile == null) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .hasDMWithUser(String.valueOf(profile.getPk()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<ChatProfile>>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new GetDMFailedEvent());
                    }

                    @Override
                    public void onNext(PagedResult<ChatProfile> chatProfilePagedResult) {
                        // The event carries the first matching chat profile, or null when the
                        // result is empty, so subscribers must handle null.
                        ChatProfile chatProfile = null;

                        if (!chatProfilePagedResult.getResult().isEmpty()) {
                            chatProfile = chatProfilePagedResult.getResult().get(0);
                        }
                        getBus().post(new GetDMSuccessEvent(chatProfile));
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void muteDm(Calendar date) {
        if (profile == null) {
            return;
        }
        // The mute end is taken from the Calendar's instant, formatted as a timestamp string by
        // DataUtils.
        MuteAllNotificationsData data = new MuteAllNotificationsData(DataUtils.getTimestampString(date.getTime()));
        Disposable disposable = RaftrApiService.getInstance()
                .muteAllNotificationsOnDMs(String.valueOf(profile.getPk()), data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new MuteDMFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // On success the profile is fetched again, which replaces the cached
                        // profile and posts a fresh GetProfileSuccessEvent instead of a dedicated
                        // mute event.
                        getUserProfile(profile.getPk().toString());
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void unMuteDm() {
        if (profile == null) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .unMuteAllNotificationsOnDMs(String.valueOf(profile.getPk()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new MuteDMFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // Same refresh as after muting, so the profile and its success event
                        // reflect the change.
                        getUserProfile(profile.getPk().toString());
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void followUser() {
        if (profile == null) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .followUser(String.valueOf(profile.getPk()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new MuteDMFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // A follow is reported through the profile re-fetch and its
                        // GetProfileSuccessEvent.
                        getUserProfile(String.valueOf(profile.getPk()));
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void unfollowUser() {
        if (profile == null) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .unfollowUser(String.valueOf(profile.getPk()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new MuteDMFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // An unfollow is likewise reported by re-fetching the profile.
                        getUserProfile(String.valueOf(profile.getPk()));
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void blockUser() {
        if (profile == null) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .blockUser(String.valueOf(profile.getPk()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new MuteDMFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // Blocking does not refresh the profile; subscribers react to
                        // BlockUserSuccessEvent alone.
                        getBus().post(new BlockUserSuccessEvent());
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void unblockUser() {
        // Unlike the calls above there is no null guard, so the cached profile has to be loaded
        // before this is called.
        Disposable disposable = RaftrApiService.getInstance()
                .unblockUser(String.valueOf(profile.getPk()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new UserUnblockFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        getBus().post(new UserUnblockedEvent());
                    }
                });
        compositeSubscription.add(disposable);
    }

    public void getDMFiles() {
        Disposable disposable = RaftrApiService.getInstance()
                .getDMFiles(profile.getPk(), 1, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<Attachment>>() {
                    @Override
                    public void onError(Throwable e) {
                        // The error is only logged and no event is posted; the user pk is included
                        // when a profile is cached.
                        if (profile != null) {
                            Timber.e("Failed to load DM files, user_id: " + profile.getPk());
                        } else {
                            Timber.e("Failed to load DM files");
                        }
                    }

                    @Override
                    public void onNext(PagedResult<Attachment> result) {
                        // Only the page's result list reaches subscribers; paging links are
                        // dropped.
                        getBus().post(new DMFilesReceivedEvent(result.getResult()));
                    }
                });
        compositeSubscription.add(disposable);
    }


    public void setUserPk(int userPk) {
        this.userPk = userPk;
    }

    public void incrementFollowersPage() {
        this.followersPage++;
    }

    public void getFollowersAndFollowing() {
        if (!hasMoreFollowers) {
            return;
        }
        Disposable disposable = RaftrApiService.getInstance()
                .getFollowersAndFollowing(userPk, followersPage, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<Profile>>() {
            @Override
            public void onError(Throwable e) {
                getBus().post(new FetchFollowersFailedEvent());
            }

            @Override
            public void onNext(PagedResult<Profile> profilePagedResult) {
                // Only the flag is kept: follower pages are not stored in the model, so each event
                // carries just the newest page.
                UserProfileModel.this.hasMoreFollowers = profilePagedResult.getLinks().getNext() != null;
                getBus().post(new GetFollowersSuccessEvent(profilePagedResult.getResult()));
            }
        });
        compositeSubscription.add(disposable);
    }
}
