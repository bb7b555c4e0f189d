/*
 * Wires SearchResultsView to its layout in two phases. First the constructor looks up each
 * required view by id and writes it into a field on the target. Then it attaches a debounced click
 * listener per clickable id that calls the matching method on the target. Every click view goes
 * through click(), which records it in a list, so unbind() can walk that list to detach the
 * listeners and drop the target. The constructor must run on the inflated layout before the target
 * reads any of these fields, and unbind() may run only once afterwards.
 */
package com.dorralia.raftr.mvp.view.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

/**
 * The views and clicks of SearchResultsView, bound as ButterKnife's processor would bind them
 * (the build runs no annotation processor over Kotlin), in the form of the other *_ViewBinding classes.
 */
public class SearchResultsView_ViewBinding implements Unbinder {
  /**
   * Held until unbind() and null afterwards; that null is how unbind() tells a second call from
   * the first.
   */
  private SearchResultsView target;

  /**
   * Every view that click() gave a listener, in binding order. The click views are not kept in
   * fields of their own, so this list is the only way unbind() can reach them.
   */
  private final List<View> clicked = new ArrayList<>();

  /**
   * The source must contain every id below. The first id that is missing, or whose view has the
   * wrong class, makes ButterKnife's Utils throw IllegalStateException out of the constructor,
   * leaving the fields and listeners bound before it already set.
   */
  public SearchResultsView_ViewBinding(SearchResultsView target, View source) {
    this.target = target;

    // The quoted description only feeds ButterKnife's error message when the lookup fails. The
    // class argument is the type the found view is cast to. Each value goes straight into a target
    // field, so those fields must be reachable from this package and typed to accept the cast
    // view.
    target.query = Utils.findRequiredViewAsType(source, R.id.search_results_query, "field 'query'", EditText.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.search_results_toolbar, "field 'toolbar'", Toolbar.class);
    target.searchIcon = Utils.findRequiredViewAsType(source, R.id.search_results_icon, "field 'searchIcon'", ImageView.class);
    target.resultsRecycler = Utils.findRequiredViewAsType(source, R.id.search_results_recycler, "field 'resultsRecycler'", RecyclerView.class);
    // One text per top-level filter tab: people, pmg, raft, channel, events, messages and posts.
    // The tappable tab views themselves are separate ids bound as clicks further down.
    target.peopleFilterText = Utils.findRequiredViewAsType(source, R.id.people_filter_text, "field 'peopleFilterText'", TextView.class);
    target.pmgFilterText = Utils.findRequiredViewAsType(source, R.id.pmg_filter_text, "field 'pmgFilterText'", TextView.class);
    target.raftFilterText = Utils.findRequiredViewAsType(source, R.id.raft_filter_text, "field 'raftFilterText'", TextView.class);
    target.channelFilterText = Utils.findRequiredViewAsType(source, R.id.raft_channel_filter_text, "field 'channelFilterText'", TextView.class);
    target.eventsFilterText = Utils.findRequiredViewAsType(source, R.id.events_filter_text, "field 'eventsFilterText'", TextView.class);
    target.messagesFilterText = Utils.findRequiredViewAsType(source, R.id.messages_filter_text, "field 'messagesFilterText'", TextView.class);
    target.postsFilterText = Utils.findRequiredViewAsType(source, R.id.posts_filter_text, "field 'postsFilterText'", TextView.class);
    // The footer containers are typed only as ViewGroup, so any layout class in the XML fits.
    target.pmgFooter = Utils.findRequiredViewAsType(source, R.id.pmg_footer, "field 'pmgFooter'", ViewGroup.class);
    target.peopleFooter = Utils.findRequiredViewAsType(source, R.id.people_footer, "field 'peopleFooter'", ViewGroup.class);
    target.raftsFooter = Utils.findRequiredViewAsType(source, R.id.rafts_footer, "field 'raftsFooter'", ViewGroup.class);
    // The selected-filter chip: background, text and drawable. Its close view has no field and is
    // bound only as a click below.
    target.selectedFilterBackground = Utils.findRequiredViewAsType(source, R.id.selected_filter_background, "field 'selectedFilterBackground'", ViewGroup.class);
    target.selectedFilterText = Utils.findRequiredViewAsType(source, R.id.selected_filter_text, "field 'selectedFilterText'", TextView.class);
    target.selectedFilterDrawable = Utils.findRequiredViewAsType(source, R.id.selected_filter_drawable, "field 'selectedFilterDrawable'", ImageView.class);
    // The two horizontal scroll rows, one for the main filters and one for the sub-filters.
    target.filtersScroll = Utils.findRequiredViewAsType(source, R.id.filters_horizontal_scroll_view, "field 'filtersScroll'", HorizontalScrollView.class);
    target.subFiltersScroll = Utils.findRequiredViewAsType(source, R.id.sub_filters_horizontal_scroll_view, "field 'subFiltersScroll'", HorizontalScrollView.class);
    // From here each sub-filter chip is bound as a group: a background ViewGroup, a text, a close
    // icon and usually a dropdown arrow. Interested and bookmarked carry an icon in place of the
    // dropdown. Your-channels, your-rafts, online-now and your-groups have no fourth view.
    target.sharedByFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_shared_by_background, "field 'sharedByFilterBackground'", ViewGroup.class);
    target.sharedByFilterText = Utils.findRequiredViewAsType(source, R.id.filter_shared_by_text, "field 'sharedByFilterText'", TextView.class);
    // This close view also gets a click listener below under the same id, so the field and the
    // listener refer to one view.
    target.sharedByFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_shared_by_close, "field 'sharedByFilterClose'", ImageView.class);
    target.sharedByFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_shared_by_dropdown, "field 'sharedByFilterDropdown'", ImageView.class);
    // Class year, company, community, current city, hometown and industry follow the same
    // four-view pattern, and each of their close ids is also bound as a click.
    target.classYearFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_class_year_background, "field 'classYearFilterBackground'", ViewGroup.class);
    target.classYearFilterText = Utils.findRequiredViewAsType(source, R.id.filter_class_year_text, "field 'classYearFilterText'", TextView.class);
    target.classYearFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_class_year_close, "field 'classYearFilterClose'", ImageView.class);
    target.classYearFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_class_year_dropdown, "field 'classYearFilterDropdown'", ImageView.class);
    target.companyFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_company_background, "field 'companyFilterBackground'", ViewGroup.class);
    target.companyFilterText = Utils.findRequiredViewAsType(source, R.id.filter_company_text, "field 'companyFilterText'", TextView.class);
    target.companyFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_company_close, "field 'companyFilterClose'", ImageView.class);
    target.companyFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_company_dropdown, "field 'companyFilterDropdown'", ImageView.class);
    target.communityFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_community_background, "field 'communityFilterBackground'", ViewGroup.class);
    target.communityFilterText = Utils.findRequiredViewAsType(source, R.id.filter_community_text, "field 'communityFilterText'", TextView.class);
    target.communityFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_community_close, "field 'communityFilterClose'", ImageView.class);
    target.communityFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_community_dropdown, "field 'communityFilterDropdown'", ImageView.class);
    target.currentCityFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_current_city_background, "field 'currentCityFilterBackground'", ViewGroup.class);
    target.currentCityFilterText = Utils.findRequiredViewAsType(source, R.id.filter_current_city_text, "field 'currentCityFilterText'", TextView.class);
    target.currentCityFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_current_city_close, "field 'currentCityFilterClose'", ImageView.class);
    target.currentCityFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_current_city_dropdown, "field 'currentCityFilterDropdown'", ImageView.class);
    target.dateFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_date_background, "field 'dateFilterBackground'", ViewGroup.class);
    target.dateFilterText = Utils.findRequiredViewAsType(source, R.id.filter_date_text, "field 'dateFilterText'", TextView.class);
    target.dateFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_date_close, "field 'dateFilterClose'", ImageView.class);
    target.dateFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_date_dropdown, "field 'dateFilterDropdown'", ImageView.class);
    target.hometownFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_hometown_background, "field 'hometownFilterBackground'", ViewGroup.class);
    target.hometownFilterText = Utils.findRequiredViewAsType(source, R.id.filter_hometown_text, "field 'hometownFilterText'", TextView.class);
    target.hometownFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_hometown_close, "field 'hometownFilterClose'", ImageView.class);
    target.hometownFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_hometown_dropdown, "field 'hometownFilterDropdown'", ImageView.class);
    target.industryFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_industry_background, "field 'industryFilterBackground'", ViewGroup.class);
    target.industryFilterText = Utils.findRequiredViewAsType(source, R.id.filter_industry_text, "field 'industryFilterText'", TextView.class);
    target.industryFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_industry_close, "field 'industryFilterClose'", ImageView.class);
    target.industryFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_industry_dropdown, "field 'industryFilterDropdown'", ImageView.class);
    target.interestedFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_interested_background, "field 'interestedFilterBackground'", ViewGroup.class);
    target.interestedFilterText = Utils.findRequiredViewAsType(source, R.id.filter_interested_text, "field 'interestedFilterText'", TextView.class);
    target.interestedFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_interested_close, "field 'interestedFilterClose'", ImageView.class);
    // Typed as ImageView like the dropdowns, but bound under an icon id.
    target.interestedFilterIcon = Utils.findRequiredViewAsType(source, R.id.filter_interested_icon, "field 'interestedFilterIcon'", ImageView.class);
    target.locationFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_location_background, "field 'locationFilterBackground'", ViewGroup.class);
    target.locationFilterText = Utils.findRequiredViewAsType(source, R.id.filter_location_text, "field 'locationFilterText'", TextView.class);
    target.locationFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_location_close, "field 'locationFilterClose'", ImageView.class);
    target.locationFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_location_dropdown, "field 'locationFilterDropdown'", ImageView.class);
    target.yourChannelsFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_your_channels_background, "field 'yourChannelsFilterBackground'", ViewGroup.class);
    target.yourChannelsFilterText = Utils.findRequiredViewAsType(source, R.id.filter_your_channels_text, "field 'yourChannelsFilterText'", TextView.class);
    target.yourChannelsFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_your_channels_close, "field 'yourChannelsFilterClose'", ImageView.class);
    target.yourRaftsFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_your_rafts_background, "field 'yourRaftsFilterBackground'", ViewGroup.class);
    target.yourRaftsFilterText = Utils.findRequiredViewAsType(source, R.id.filter_your_rafts_text, "field 'yourRaftsFilterText'", TextView.class);
    target.yourRaftsFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_your_rafts_close, "field 'yourRaftsFilterClose'", ImageView.class);
    target.onlineNowFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_online_now_background, "field 'onlineNowFilterBackground'", ViewGroup.class);
    target.onlineNowFilterText = Utils.findRequiredViewAsType(source, R.id.filter_online_now_text, "field 'onlineNowFilterText'", TextView.class);
    target.onlineNowFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_online_now_close, "field 'onlineNowFilterClose'", ImageView.class);
    target.yourGroupsFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_your_groups_background, "field 'yourGroupsFilterBackground'", ViewGroup.class);
    target.yourGroupsFilterText = Utils.findRequiredViewAsType(source, R.id.filter_your_groups_text, "field 'yourGroupsFilterText'", TextView.class);
    target.yourGroupsFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_your_groups_close, "field 'yourGroupsFilterClose'", ImageView.class);
    target.topicFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_topic_background, "field 'topicFilterBackground'", ViewGroup.class);
    target.topicFilterText = Utils.findRequiredViewAsType(source, R.id.filter_topic_text, "field 'topicFilterText'", TextView.class);
    target.topicFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_topic_close, "field 'topicFilterClose'", ImageView.class);
    target.topicFilterDropdown = Utils.findRequiredViewAsType(source, R.id.filter_topic_dropdown, "field 'topicFilterDropdown'", ImageView.class);
    target.bookmarkedFilterBackground = Utils.findRequiredViewAsType(source, R.id.filter_bookmarked_background, "field 'bookmarkedFilterBackground'", ViewGroup.class);
    target.bookmarkedFilterText = Utils.findRequiredViewAsType(source, R.id.filter_bookmarked_text, "field 'bookmarkedFilterText'", TextView.class);
    target.bookmarkedFilterClose = Utils.findRequiredViewAsType(source, R.id.filter_bookmarked_close, "field 'bookmarkedFilterClose'", ImageView.class);
    target.bookmarkedFilterIcon = Utils.findRequiredViewAsType(source, R.id.filter_bookmarked_icon, "field 'bookmarkedFilterIcon'", ImageView.class);

    // Clicks are bound only after every field is set, each through click(). The method string only
    // names the method in the error message for a missing id. Each target::method reference
    // captures the target object now, not this field, so setting the field to null in unbind()
    // would not stop a listener; only removing the listener does.
    click(source, R.id.filter_people, "onFilterPeopleClicked", target::onFilterPeopleClicked);
    click(source, R.id.raft_filter, "onRaftFilterClicked", target::onRaftFilterClicked);
    click(source, R.id.channel_filter, "onRaftChannelFilterClicked", target::onRaftChannelFilterClicked);
    click(source, R.id.filter_pmg, "onPmgFilterClicked", target::onPmgFilterClicked);
    click(source, R.id.filter_events, "onEventsFilterClicked", target::onEventsFilterClicked);
    click(source, R.id.filter_messages, "onMessagesFilterClicked", target::onMessagesFilterClicked);
    click(source, R.id.filter_posts, "onPostsFilterClicked", target::onPostsFilterClicked);
    // The create and invite actions have no fields, so their views are reachable only through the
    // clicked list.
    click(source, R.id.create, "onCreateClicked", target::onCreateClicked);
    click(source, R.id.invite, "onPeopleInviteClicked", target::onPeopleInviteClicked);
    click(source, R.id.create_raft, "onRaftCreateClicked", target::onRaftCreateClicked);
    click(source, R.id.create_pmg, "onPMGCreateClicked", target::onPMGCreateClicked);
    // Bound only as a click. The chip it belongs to is held by the selectedFilter* fields above.
    click(source, R.id.selected_filter_close, "onSelectedFilterCloseClicked", target::onSelectedFilterCloseClicked);
    // Each sub-filter gets two clicks, one on the chip and one on its close icon, each calling a
    // different method. The order between them does not matter because their ids differ.
    click(source, R.id.filter_class_year_close, "onFilterClassYearCloseClicked", target::onFilterClassYearCloseClicked);
    click(source, R.id.filter_class_year, "onFilterClassYearClicked", target::onFilterClassYearClicked);
    click(source, R.id.filter_company, "onFilterCompanyClicked", target::onFilterCompanyClicked);
    click(source, R.id.filter_company_close, "onFilterCompanyClose", target::onFilterCompanyClose);
    click(source, R.id.filter_community, "onFilterCommunityClicked", target::onFilterCommunityClicked);
    click(source, R.id.filter_community_close, "onFilterCommunityClose", target::onFilterCommunityClose);
    click(source, R.id.filter_current_city, "onFilterCurrentCityClicked", target::onFilterCurrentCityClicked);
    click(source, R.id.filter_current_city_close, "onFilterCurrentCityClose", target::onFilterCurrentCityClose);
    click(source, R.id.filter_hometown, "onFilterHometownClicked", target::onFilterHometownClicked);
    click(source, R.id.filter_hometown_close, "onFilterHometownClose", target::onFilterHometownClose);
    click(source, R.id.filter_industry, "onFilterIndustryClicked", target::onFilterIndustryClicked);
    click(source, R.id.filter_industry_close, "onFilterIndustryClose", target::onFilterIndustryClose);
    click(source, R.id.filter_your_rafts, "onFilterYourRaftsClicked", target::onFilterYourRaftsClicked);
    click(source, R.id.filter_your_rafts_close, "onFilterYourRaftsClose", target::onFilterYourRaftsClose);
    click(source, R.id.filter_your_groups, "onFilterYourGroupsClicked", target::onFilterYourGroupsClicked);
    click(source, R.id.filter_your_groups_close, "onFilterYourGroupsClose", target::onFilterYourGroupsClose);
    click(source, R.id.filter_your_channels, "onFilterYourChannelsClicked", target::onFilterYourChannelsClicked);
    click(source, R.id.filter_your_channels_close, "onFilterYourChannelsClose", target::onFilterYourChannelsClose);
    click(source, R.id.filter_online_now, "onFilterOnlineNowClicked", target::onFilterOnlineNowClicked);
    click(source, R.id.filter_online_now_close, "onFilterOnlineNowClose", target::onFilterOnlineNowClose);
    click(source, R.id.filter_location, "onFilterLocationClicked", target::onFilterLocationClicked);
    click(source, R.id.filter_location_close, "onFilterLocationClose", target::onFilterLocationClose);
    // The topic chip's click methods use the plural Topics, while its fields use topic.
    click(source, R.id.filter_topic, "onFilterTopicsClicked", target::onFilterTopicsClicked);
    click(source, R.id.filter_topic_close, "onFilterTopicsClose", target::onFilterTopicsClose);
    click(source, R.id.filter_interested, "onFilterInterestedClicked", target::onFilterInterestedClicked);
    click(source, R.id.filter_interested_close, "onFilterInterestedClose", target::onFilterInterestedClose);
    click(source, R.id.filter_date, "onFilterDateClicked", target::onFilterDateClicked);
    click(source, R.id.filter_date_close, "onFilterDateClose", target::onFilterDateClose);
    click(source, R.id.filter_shared_by, "onFilterSharedByClicked", target::onFilterSharedByClicked);
    click(source, R.id.filter_shared_by_close, "onFilterSharedByClose", target::onFilterSharedByClose);
    click(source, R.id.filter_bookmarked, "onFilterBookmarkedClicked", target::onFilterBookmarkedClicked);
    click(source, R.id.filter_bookmarked_close, "onFilterBookmarkedClose", target::onFilterBookmarkedClose);
  }

  /**
   * Looks up one required view, attaches a debounced listener that runs the action, and records
   * the view for unbind(). A missing id throws IllegalStateException with a description built
   * here; for R.id.create that description is "method 'onCreateClicked'".
   */
  private void click(View source, int id, String method, Runnable action) {
    View view = Utils.findRequiredView(source, id, "method '" + method + "'");
    // ButterKnife's DebouncingOnClickListener ignores clicks on any of its listeners until the
    // main thread re-enables them after the previous click, so a fast double tap runs the action
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view p0 is not passed on. Every target method bound here takes no arguments,
        // which is what lets it stand as a Runnable.
        action.run();
      }
    });
    // Recorded in binding order. If a view were recorded twice, unbind() would clear it twice,
    // which changes nothing more.
    clicked.add(view);
  }

  /**
   * Detaches every click listener that click() attached and drops the target. The fields already
   * written into the target keep their views.
   */
  @Override
  public void unbind() {
    // A second call finds target null and throws, so each binding must be unbound exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
    // Setting a null listener is what stops the clicks, because each action still holds the target
    // captured in the constructor.
    for (View view : clicked) view.setOnClickListener(null);
    // Clearing the list means this binding no longer holds any view references.
    clicked.clear();
  }
}
