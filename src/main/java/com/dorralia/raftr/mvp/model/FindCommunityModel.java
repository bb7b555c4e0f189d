/*
 * Lets a user search a paged list of communities and load the details of a single one. The isLogin
 * flag picks which of two API endpoints getCommunities calls. Results arrive on the Android main
 * thread and are announced on the event bus rather than returned. The page and hasMore fields
 * carry paging state across calls, so resetPagination must run before a new search starts again
 * from the first page.
 */
package com.dorralia.raftr.mvp.model;

import com.dorralia.raftr.api.CustomDisposableObserver;
import com.dorralia.raftr.api.PagedResult;
import com.dorralia.raftr.api.RaftrApiService;
import com.dorralia.raftr.api.entities.profile.Community;
import com.dorralia.raftr.base.BaseModel;
import com.dorralia.raftr.events.FetchCommunityFailedEvent;
import com.dorralia.raftr.events.findschool.CommunityReceivedEvent;
import com.dorralia.raftr.events.findschool.SchoolsFetchSuccessEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class FindCommunityModel extends BaseModel {

    public static final String COLLEGE_DEMOGRAPHIC = "college";
    public static final String HIGH_SCHOOL_DEMOGRAPHIC = "highschool";

    /**
     * Page size sent with every community request.
     */
    private static final int limit = 20;

    /**
     * Next page to request; it goes up by one after each response that succeeds.
     */
    private int page = 1;
    /**
     * Set to false once a response has no next link, after which getCommunities returns at once
     * until resetPagination runs.
     */
    private boolean hasMore = true;
    /**
     * Passed to the API as it stands, so a null query is sent as null.
     */
    private String searchQuery = null;
    private boolean isLogin;

    private Community selectedCommunity;

    public void getCommunities() {
        if(!hasMore) return;
        // Both branches send the same query, page, limit and fixed string; the account-creation
        // endpoint also takes two leading arguments, sent here as null. The two observers handle
        // responses the same way.
        Disposable disposable = isLogin ?
            RaftrApiService.getInstance()
                .getCommunitiesWithSSO(
                        searchQuery,
                        page,
                        limit,
                        "immaculata"
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<Community>>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new FetchCommunityFailedEvent(e.getMessage()));
                    }

                    @Override
                    public void onNext(PagedResult<Community> communityPagedResult) {
                        // For example, on page 1 a response with a next link leaves hasMore true
                        // and moves page to 2; with no next link, later calls stop.
                        hasMore = communityPagedResult.getLinks().getNext() != null;
                        page += 1;
                        getBus().post(new SchoolsFetchSuccessEvent(communityPagedResult.getResult()));
                    }
                }) :
            RaftrApiService.getInstance()
                .getCommunitiesWithAccountCreation(
                    null,
                    null,
                    this.searchQuery,
                    page,
                    limit,
                    "immaculata"
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<PagedResult<Community>>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new FetchCommunityFailedEvent(e.getMessage()));
                    }

                    @Override
                    public void onNext(PagedResult<Community> communityPagedResult) {
                        hasMore = communityPagedResult.getLinks().getNext() != null;
                        page += 1;
                        getBus().post(new SchoolsFetchSuccessEvent(communityPagedResult.getResult()));
                    }
                });

        // Adds the subscription to the base class's composite so it is held with this model's
        // other requests.
        compositeSubscription.add(disposable);
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Call this after changing the search query so the next fetch starts at page 1 and is allowed
     * to run again.
     */
    public void resetPagination() {
        page = 1;
        hasMore = true;
    }

    public Community getSelectedCommunity() {
        return selectedCommunity;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Stores the fetched community in selectedCommunity and then posts an empty event, so
     * listeners read the result through getSelectedCommunity.
     */
    public void getCommunityDetail(final Integer communityId) {
        Disposable disposable = RaftrApiService.getInstance().getCommunityDetail(communityId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<Community>() {
                    @Override
                    public void onError(Throwable e) {
                        getBus().post(new FetchCommunityFailedEvent(e.getMessage()));
                    }

                    @Override
                    public void onNext(Community community) {
                        // Set before posting so that a listener reacting to the event already sees
                        // the new community.
                        selectedCommunity = community;
                        getBus().post(new CommunityReceivedEvent());
                    }
                });
        compositeSubscription.add(disposable);
    }
}
