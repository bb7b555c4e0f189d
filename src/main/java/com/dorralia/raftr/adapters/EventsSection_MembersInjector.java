/*
 * Sets the raftrData field of an EventsSection from a Dagger Provider. The provider is asked again
 * on each injectMembers call, so sharing depends on its scope. It must run before the section
 * reads raftrData.
 */
package com.dorralia.raftr.adapters;

import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EventsSection_MembersInjector implements MembersInjector<EventsSection> {
  private final Provider<RaftrData> raftrDataProvider;

  public EventsSection_MembersInjector(Provider<RaftrData> raftrDataProvider) {
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<EventsSection> create(Provider<RaftrData> raftrDataProvider) {
    return new EventsSection_MembersInjector(raftrDataProvider);
  }

  @Override
  public void injectMembers(EventsSection instance) {
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectRaftrData(EventsSection instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
