/*
 * Sets the raftrData field of an ExplorePostsAdapter from a Dagger Provider. injectMembers fetches
 * a value from the provider on every call, so whether instances share one RaftrData depends on the
 * provider's scope. Injection must happen before the adapter reads raftrData.
 */
package com.dorralia.raftr.adapters;

import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ExplorePostsAdapter_MembersInjector implements MembersInjector<ExplorePostsAdapter> {
  private final Provider<RaftrData> raftrDataProvider;

  public ExplorePostsAdapter_MembersInjector(Provider<RaftrData> raftrDataProvider) {
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<ExplorePostsAdapter> create(Provider<RaftrData> raftrDataProvider) {
    return new ExplorePostsAdapter_MembersInjector(raftrDataProvider);
  }

  @Override
  public void injectMembers(ExplorePostsAdapter instance) {
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectRaftrData(ExplorePostsAdapter instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
