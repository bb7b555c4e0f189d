/*
 * Injects a BaseRaftrActivity's raftrData and bus fields from two Providers captured by the
 * constructor or create. injectMembers sets raftrData first and then bus, fetching one value from
 * each provider per call. The static injectRaftrData and injectBus assign a single field each,
 * which lets callers set either field without going through the providers.
 */
package com.dorralia.raftr.base;

import com.squareup.otto.Bus;
import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseRaftrActivity_MembersInjector implements MembersInjector<BaseRaftrActivity> {
  private final Provider<RaftrData> raftrDataProvider;

  private final Provider<Bus> busProvider;

  public BaseRaftrActivity_MembersInjector(
      Provider<RaftrData> raftrDataProvider, Provider<Bus> busProvider) {
    this.raftrDataProvider = raftrDataProvider;
    this.busProvider = busProvider;
  }

  public static MembersInjector<BaseRaftrActivity> create(
      Provider<RaftrData> raftrDataProvider, Provider<Bus> busProvider) {
    return new BaseRaftrActivity_MembersInjector(raftrDataProvider, busProvider);
  }

  @Override
  public void injectMembers(BaseRaftrActivity instance) {
    injectRaftrData(instance, raftrDataProvider.get());
    // Both fields are set before onResume registers the activity on this bus.
    injectBus(instance, busProvider.get());
  }

  public static void injectRaftrData(BaseRaftrActivity instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }

  public static void injectBus(BaseRaftrActivity instance, Bus bus) {
    instance.bus = bus;
  }
}
