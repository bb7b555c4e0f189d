/*
 * Sets the raftrData field of a ChannelEventsAdapter from a Dagger Provider. injectMembers asks
 * the provider for a value on each call, so whether adapters share one RaftrData depends on the
 * provider's scope. Injection has to happen before the adapter reads raftrData.
 */
package com.dorralia.raftr.adapters;

import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChannelEventsAdapter_MembersInjector implements MembersInjector<ChannelEventsAdapter> {
  private final Provider<RaftrData> raftrDataProvider;

  public ChannelEventsAdapter_MembersInjector(Provider<RaftrData> raftrDataProvider) {
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<ChannelEventsAdapter> create(Provider<RaftrData> raftrDataProvider) {
    return new ChannelEventsAdapter_MembersInjector(raftrDataProvider);
  }

  @Override
  public void injectMembers(ChannelEventsAdapter instance) {
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectRaftrData(ChannelEventsAdapter instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
